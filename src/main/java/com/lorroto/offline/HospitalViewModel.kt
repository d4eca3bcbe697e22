package com.lorroto.offline

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lorroto.offline.ai.GemmaEngine
import com.lorroto.offline.ai.ModelDownloadWorker
import com.lorroto.offline.ai.ModelDownloader
import com.lorroto.offline.ai.NotEnoughSpace
import com.lorroto.offline.ai.PreviewResponder
import com.lorroto.offline.ai.Prompt
import com.lorroto.offline.data.Pass
import com.lorroto.offline.data.Rule
import com.lorroto.offline.data.Store
import com.lorroto.offline.speech.Listener
import com.lorroto.offline.speech.Speaker
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Composes the store, the model, the speaker and the listener into one voice loop:
 *
 *   listen -> ask Gemma (streaming) -> flush complete sentences to the TTS queue
 *
 * The reply is not awaited in full. As soon as the model closes a sentence,
 * that sentence is handed to the speaker, which plays it while Gemma keeps
 * generating the next one.
 *
 * The splitter is intentionally simple: it splits on `. ! ? ।` and newlines
 * followed by whitespace. Text with no such boundary stays in the buffer and
 * is spoken when the model finishes.
 *
 * The conversation is started once and reused for every question until the
 * passes change or a new conversation is requested.
 */
class HospitalViewModel(app: Application) : AndroidViewModel(app) {

    private val store = Store(app)
    private val gemma = GemmaEngine(app)

    val rules: List<Rule> = store.loadRules()

    private val _passes = MutableStateFlow<List<Pass>>(emptyList())
    val passes: StateFlow<List<Pass>> = _passes

    private val _model = MutableStateFlow<ModelStatus>(ModelStatus.Checking)
    val model: StateFlow<ModelStatus> = _model

    private val _download = MutableStateFlow<DownloadUi>(DownloadUi.Idle)
    val download: StateFlow<DownloadUi> = _download

    private val _avatar = MutableStateFlow(AvatarState.Idle)
    val avatar: StateFlow<AvatarState> = _avatar

    private val _heard = MutableStateFlow("")
    val heard: StateFlow<String> = _heard

    private val _answer = MutableStateFlow("")
    val answer: StateFlow<String> = _answer

    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note

    private val _language = MutableStateFlow("en")
    val language: StateFlow<String> = _language

    /** Live mic level for the level meter. */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    private var listening = false
    private var speaking = false
    private var generating = false

    private var generation: Job? = null
    private var conversationReady = false
    private var utteranceCounter = 0

    /** Whether speech recognition is available, and whether it runs on the device. */
    val speechAvailable get() = listener.isAvailable()
    val onDeviceSpeech get() = listener.onDevice

    /** Reports when speech starts and stops, which drives the avatar state. */
    private val speaker = Speaker(app) { isSpeaking ->
        speaking = isSpeaking
        recompute()
    }
    val mouth = speaker.mouth

    /** Mirrors the state of the download work into [download]. */
    private fun watchDownload() {
        viewModelScope.launch {
            val wm = WorkManager.getInstance(getApplication())
            wm.getWorkInfosForUniqueWorkFlow(ModelDownloader.WORK_NAME)
                .collect { infos ->
                    val info = infos.lastOrNull()
                    _download.value = when {
                        info == null -> DownloadUi.Idle
                        info.state == WorkInfo.State.RUNNING -> DownloadUi.Running(
                            info.progress.getLong("bytes", ModelDownloader.partFile(getApplication()).length()),
                            info.progress.getString("phase") == ModelDownloader.PHASE_VERIFY,
                        )
                        info.state == WorkInfo.State.ENQUEUED || info.state == WorkInfo.State.BLOCKED ->
                            DownloadUi.Waiting(
                                info.constraints.requiredNetworkType == NetworkType.UNMETERED,
                                ModelDownloader.partFile(getApplication()).length() / 1_000_000,
                            )
                        // refreshModel runs as a side effect of this emission, then the download
                        // UI goes back to Idle.
                        info.state == WorkInfo.State.SUCCEEDED -> {
                            refreshModel()
                            DownloadUi.Idle
                        }
                        info.state == WorkInfo.State.FAILED -> DownloadUi.Failed(
                            info.outputData.getString("error") ?: "Download failed."
                        )
                        else -> DownloadUi.Idle
                    }
                }
        }
    }

    /**
     * Start, resume, or retry the model download. Requires an unmetered
     * network unless [wifiOnly] is false.
     */
    fun startDownload(wifiOnly: Boolean = true) {
        try {
            // Space is checked before anything is enqueued, so a full disk is reported at once
            // instead of by a failing worker.
            ModelDownloader.checkSpace(getApplication())
        } catch (t: NotEnoughSpace) {
            _download.value = DownloadUi.Failed(t.message ?: "Not enough space.")
            return
        }

        val request = OneTimeWorkRequest.Builder(ModelDownloadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
                    )
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
            .build()

        // REPLACE cancels any job already enqueued or running, so two copies
        // never run at once.
        WorkManager.getInstance(getApplication()).enqueueUniqueWork(
            ModelDownloader.WORK_NAME, ExistingWorkPolicy.REPLACE, request
        )
    }

    /** Pause. Cancels the download work. */
    fun pauseDownload() {
        WorkManager.getInstance(getApplication()).cancelUniqueWork(ModelDownloader.WORK_NAME)
        // Set right away so the UI does not wait for the cancelled work state to arrive.
        _download.value = DownloadUi.Idle
    }

    /**
     * Only the file's existence matters. Its content is never read.
     */
    private val seededFile get() = File(getApplication<Application>().filesDir, ".seeded")
    private fun hasSeeded() = seededFile.exists()
    private fun markSeeded() { seededFile.writeText("1") }

    /** Look for the model file and load it. Runs on launch and after a download lands. */
    fun refreshModel() {
        // Loading is skipped so a second SUCCEEDED emission does not start a parallel load.
        if (model.value is ModelStatus.Loading) return
        val file = gemma.findModel()
        if (file == null) {
            // Preview is kept until a model file turns up.
            if (model.value !is ModelStatus.Preview) _model.value = ModelStatus.Missing(gemma.searchDirs().map { it.absolutePath })
            return
        }
        // Decimal megabytes, so 2_500_000_000 bytes shows as 2500.
        val mb = file.length() / 1_000_000
        _model.value = ModelStatus.Loading(file.name, mb)
        viewModelScope.launch {
            try {
                val start = SystemClock.elapsedRealtime()
                gemma.load(file)
                _note.value = "Gemma loaded in ${(SystemClock.elapsedRealtime() - start) / 1000}s."
                _model.value = ModelStatus.Ready(file.name, mb)
            } catch (t: Throwable) {
                _model.value = ModelStatus.Failed(t.message ?: t.javaClass.simpleName)
            }
        }
    }

    fun usePreview() {
        _model.value = ModelStatus.Preview
        _note.value = null
    }

    fun setLanguage(l: String) { _language.value = l }

    // -- passes -------------------------------------------------------------

    fun addPasses(incoming: List<Pass>) {
        // The merged list that was saved is what gets published, so the UI and the store agree.
        _passes.value = store.mergeAndSave(_passes.value, incoming)
        // A new pass means the cached system prompt is stale. Rebuild it on the
        // next question.
        conversationReady = false
    }

    fun removePass(p: Pass) {
        // Equality removes every card equal to p, not only the first.
        val next = _passes.value.filterNot { it == p }
        // Saved before publishing, so the UI never shows a list that is not on disk.
        store.savePasses(next)
        _passes.value = next
        conversationReady = false
    }

    suspend fun parseImport(text: String) = store.parseImport(text)

    fun specimen() = store.specimen()

    // -- conversation -------------------------------------------------------

    /**
     * A tap on the mic while the avatar is talking stops the talking and any
     * reply still being generated before listening starts.
     */
    fun startListening() {
        // Speech and generation stop first so the avatar switches to Listening, not back to
        // Speaking or Thinking.
        speaker.stop()
        generation?.cancel()
        generating = false
        _note.value = null
        _heard.value = ""
        _answer.value = ""
        listening = true
        recompute()
        // Only "hi" selects Hindi. Every other language code is recognized as Indian English.
        listener.start(if (_language.value == "hi") "hi-IN" else "en-IN")
    }

    /** Ask the recognizer to finish. The final transcript arrives via onFinal. */
    fun stopListening() {
        if (!listening) return
        listener.stop()
    }

    fun cancelListening() {
        // Throw away whatever was heard. No final callback means no reply.
        listener.cancel()
        // cancel produces no onFinal or onError, so the flag has to be cleared here.
        listening = false
        recompute()
    }

    private val listener = Listener(
        context = app,
        onPartial = { text ->
            _heard.value = text
        },
        onFinal = { text ->
            listening = false
            _heard.value = text
            ask(text)
        },
        onError = { msg ->
            listening = false
            _note.value = msg
            recompute()
        },
        onLevel = { value ->
            _level.value = value
        },
    )

    /** Called when the microphone permission was refused. Typing still works. */
    fun micDenied() {
        _note.value = "Microphone permission is needed to listen. You can still type."
        recompute()
    }

    /** A new set of questions about a new pass needs a fresh system prompt. */
    fun newConversation() {
        speaker.stop()
        generation?.cancel()
        generating = false
        // The next ask rebuilds the system prompt from the current passes, rules and language.
        conversationReady = false
        _heard.value = ""
        _answer.value = ""
        _note.value = null
        recompute()
    }

    fun ask(question: String) {
        val text = question.trim()
        // A blank final transcript still ends listening on the avatar.
        if (text.isEmpty()) { recompute(); return }
        // The mode is read once, so a status change during the reply does not switch between
        // Preview and Gemma partway through.
        val mode = model.value
        // Only Ready and Preview can answer. Checking, Missing, Loading and Failed get a note
        // instead.
        if (mode !is ModelStatus.Ready && mode !is ModelStatus.Preview) {
            _note.value = "Gemma is not loaded yet."
            recompute()
            return
        }

        // The old reply must stop before the new one starts, or both would feed the same TTS
        // queue.
        speaker.stop()
        generation?.cancel()
        _heard.value = text
        _answer.value = ""
        _note.value = null
        generating = true
        recompute()

        // Captured when the question is asked, so changing the language mid-reply does not change
        // the voice for the rest of it.
        val isHindi = _language.value == "hi"

        generation = viewModelScope.launch {
            val buffer = StringBuilder()
            var firstTokenMs = 0L
            val t0 = SystemClock.elapsedRealtime()
            try {
                if (mode is ModelStatus.Preview) {
                    // No model, so emit the canned reply word by word. This still
                    // exercises the splitter and the TTS queue.
                    val reply = PreviewResponder.reply(text, _passes.value.firstOrNull())
                    for (word in reply.split(" ")) {
                        // 90 ms per word, so a 20-word canned reply takes about 1.8 s.
                        delay(90)
                        if (firstTokenMs == 0L) firstTokenMs = SystemClock.elapsedRealtime() - t0
                        emit("$word ", buffer, isHindi)
                    }
                } else {
                    // The flag is set only after startConversation returns, so a failed start is
                    // retried on the next question.
                    if (!conversationReady) {
                        gemma.startConversation(Prompt.system(_passes.value, rules, _language.value))
                        conversationReady = true
                    }
                    gemma.reply(text).collect { piece ->
                        if (firstTokenMs == 0L) firstTokenMs = SystemClock.elapsedRealtime() - t0
                        emit(piece, buffer, isHindi)
                    }
                }
                // This flush is reached only when the reply completes. A cancelled reply leaves
                // its unfinished tail unspoken.
                emit("", buffer, isHindi, flush = true)
                // Milliseconds to seconds, for example 4200 ms gives 4.2 s.
                val total = (SystemClock.elapsedRealtime() - t0) / 1000.0
                _note.value = "First words in ${"%.1f".format(firstTokenMs / 1000.0)}s, " +
                    "done in ${"%.1f".format(total)}s." +
                    if (mode is ModelStatus.Preview) " Preview text, not Gemma." else ""
            } catch (e: CancellationException) {
                // A new question or Stop cancelled this. That is normal, not a
                // failure, and must never reach the "Gemma stopped" message.
                throw e
            } catch (t: Throwable) {
                _note.value = "Gemma stopped: " + (t.message ?: t.javaClass.simpleName)
                // The conversation may be in a bad state after a mid-turn
                // failure. Rebuild it on the next question rather than reuse it.
                conversationReady = false
            } finally {
                // Runs on success, failure and cancellation alike, so the avatar never stays on
                // Thinking.
                generating = false
                recompute()
            }
        }
    }

    private fun emit(piece: String, buffer: StringBuilder, isHindi: Boolean, flush: Boolean = false) {
        buffer.append(piece)
        // The shown answer grows with every piece, while speech waits for a full sentence.
        _answer.value = _answer.value + piece
        for (sentence in drain(buffer, flush)) {
            // The counter is never reset, so ids stay unique for the life of the view model: "u0",
            // "u1", and so on.
            speaker.speak(sentence, "u${utteranceCounter++}", isHindi)
        }
    }

    /**
     * Pull complete sentences out of the buffer and leave the incomplete tail.
     *
     * A sentence ends at one of [BOUNDARIES] followed by whitespace, or at the
     * end of the buffer when flushing. On flush, any remaining text is returned
     * as a last piece.
     */
    private fun drain(buffer: StringBuilder, flush: Boolean): List<String> {
        val out = ArrayList<String>()
        while (true) {
            // A cut is a boundary character followed by whitespace. At the very end of the buffer
            // there is no next character, so the cut is made only when flushing. "Hi. Th" cuts
            // after "Hi." and leaves " Th"; "3.5" is never cut, and "done." waits for more text or
            // for the flush.
            val cut = (0 until buffer.length).firstOrNull { i ->
                buffer[i] in BOUNDARIES &&
                    (buffer.getOrNull(i + 1)?.isWhitespace() ?: flush)
            } ?: -1
            if (cut < 0) break
            val piece = buffer.substring(0, cut + 1).trim()
            buffer.delete(0, cut + 1)
            // Runs of bare newlines trim down to nothing and are skipped, so the speaker never
            // gets an empty utterance.
            if (piece.isNotEmpty()) out.add(piece)
        }
        // A whitespace-only tail is not spoken.
        if (flush && buffer.isNotBlank()) {
            out.add(buffer.toString().trim())
            buffer.clear()
        }
        return out
    }

    // Sentence enders, including the Devanagari danda.
    private val BOUNDARIES = charArrayOf('\n', '!', '.', '?', '।')

    /**
     * Listening wins over Speaking, and Speaking over Thinking, so a reply still generating while
     * a sentence plays shows Speaking.
     */
    private fun recompute() {
        _avatar.value = when {
            listening -> AvatarState.Listening
            speaking -> AvatarState.Speaking
            generating -> AvatarState.Thinking
            else -> AvatarState.Idle
        }
    }

    /**
     * Releases the recognizer, the TTS engine and the model when the view model is destroyed.
     */
    override fun onCleared() {
        listener.destroy()
        speaker.shutdown()
        gemma.close()
    }

    /**
     * This block must stay after every property declaration, because Kotlin runs initializers in
     * order and the calls below use the store, the flows and the model.
     */
    init {
        // Seed the specimen card on the first launch only. The flag file, not
        // an empty list, marks the first launch, so deleting every card does
        // not bring the specimen back.
        var list = store.loadPasses()
        if (list.isEmpty() && !hasSeeded()) {
            // The specimen goes through the same merge-and-save path as imported cards, so it is
            // saved to disk like any other card.
            list = store.mergeAndSave(emptyList(), listOf(store.specimen()))
            markSeeded()
        }
        _passes.value = list
        refreshModel()
        watchDownload()
    }
}
