package com.lorroto.offline.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Text-to-speech with an approximate mouth level for an avatar.
 *
 * Uses the default system TTS engine. The mouth is driven in one of two ways:
 *   1. If the engine emits onRangeStart across the spoken text, the mouth pulses
 *      in sync with each spoken word's length.
 *   2. As a fallback (some engines do not emit ranges reliably), a syllable
 *      estimate from vowel groups drives a fixed-rate open/close cycle.
 */
class Speaker(context: Context, private val onSpeakingChanged: (Boolean) -> Unit) {

    private val _mouth = MutableStateFlow(0f)          // 0 closed .. 1 wide open
    val mouth: StateFlow<Float> = _mouth
    private val _status = MutableStateFlow("starting")
    val status: StateFlow<String> = _status

    private var ready = false
    private var pendingCount = 0
    private val main = Handler(Looper.getMainLooper())
    private var estimator: Runnable? = null
    private var rangeSeen = false
    private var currentText = ""
    private var lastLang: String = ""

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        _status.value = if (ready) "ready" else "unavailable"
    }.also { it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // Engine callbacks are posted to the main looper so the shared fields here change
                // on one thread.
                main.post {
                    rangeSeen = false
                    onSpeakingChanged(true)
                    // If no range callback within 450ms, start the syllable estimator.
                    main.postDelayed({
                        // pendingCount stops the estimator from starting after stop() or once
                        // every utterance has finished. currentText is the most recently queued
                        // line, which may be later than the one that just started.
                        if (!rangeSeen && pendingCount > 0) startEstimator(currentText)
                    }, 450)
                }
            }
            override fun onDone(utteranceId: String?) = finished()
            @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) = finished()
            override fun onError(utteranceId: String?, errorCode: Int) = finished()
            override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                main.post {
                    rangeSeen = true
                    stopEstimator()
                    val wordLen = (end - start).coerceAtLeast(1)
                    // A one-character word opens to 0.55 for 90 ms, three characters to 0.75 for
                    // 210 ms, and six or more to 1.0 for 320 ms.
                    val amp = (0.45f + 0.1f * wordLen).coerceAtMost(1.0f)
                    _mouth.value = amp
                    // Hold briefly then drop for the inter-word gap.
                    main.postDelayed({
                        // Not after stop() or the last utterance's end, which closed the mouth.
                        if (rangeSeen && pendingCount > 0) _mouth.value = 0.12f
                    }, (wordLen * 70L).coerceIn(90, 320))
                }
            }
        })
    }

    private fun finished() {
        main.post {
            // Clamped because stop() zeroes the count, and completion callbacks arriving after it
            // would otherwise push it negative.
            pendingCount = (pendingCount - 1).coerceAtLeast(0)
            if (pendingCount == 0) {
                stopEstimator()
                _mouth.value = 0f
                onSpeakingChanged(false)
            }
        }
    }

    /** Speak a line. Language is chosen by script (Devanagari -> Hindi), otherwise by preference and letters. */
    fun speak(text: String, id: String, preferHindi: Boolean) {
        // Calls made before the engine reports success are dropped without queuing.
        if (!ready) return
        val clean = cleanForSpeech(text)
        if (clean.isBlank()) return

        val hasDevanagari = clean.any { it.code in 0x0900..0x097F }
        val targetLang = when {
            hasDevanagari -> "hi-IN"
            preferHindi && !clean.looksLatin() -> "hi-IN"
            else -> "en-IN"
        }
        // Setup runs only when the target changes. lastLang records the target even after the
        // English fallback, so the fallback is not retried.
        if (targetLang != lastLang) {
            val locale = Locale.forLanguageTag(targetLang)
            val r = tts.setLanguage(locale)
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Engine lacks the pack; fall back rather than speak nothing.
                tts.setLanguage(Locale.ENGLISH)
            }
            // Prefer the best-quality voice that needs no network.
            runCatching {
                tts.voices?.filter {
                    it.locale.toLanguageTag() == targetLang && !it.isNetworkConnectionRequired
                }?.maxByOrNull { it.quality }?.let { tts.voice = it }
            }
            tts.setSpeechRate(0.92f)
            lastLang = targetLang
        }
        currentText = clean
        // Counted before speak() so the delayed check in onStart already sees it.
        pendingCount += 1
        tts.speak(clean, TextToSpeech.QUEUE_ADD, null, id)
    }

    fun stop() {
        tts.stop()
        pendingCount = 0
        stopEstimator()
        _mouth.value = 0f
        onSpeakingChanged(false)
    }

    fun shutdown() {
        stopEstimator()
        tts.stop()
        tts.shutdown()
    }

    // ---- text shaping ----

    private fun String.looksLatin(): Boolean {
        val latin = count { it.isLetter() && it.code < 0x250 }
        // Integer half: five letters need three Latin ones. Text with no letters is not Latin, so
        // preferHindi picks Hindi for it.
        return latin > count { it.isLetter() } / 2
    }

    private fun startEstimator(text: String) {
        stopEstimator()
        val syllables = estimateSyllables(text)
        var i = 0
        var open = false
        val r = object : Runnable {
            override fun run() {
                open = !open
                // Open frames cycle 0.55, 0.9, 0.725, with a 0.10 closed frame between them.
                _mouth.value = if (open) 0.55f + 0.35f * (i % 3) / 2f else 0.10f
                i += 1
                // Two ticks per syllable: three syllables give six ticks and close the mouth about
                // 525 ms after the first.
                if (i < syllables * 2) main.postDelayed(this, 105) else _mouth.value = 0f
            }
        }
        estimator = r
        main.post(r)
    }

    private fun stopEstimator() {
        estimator?.let { main.removeCallbacks(it) }
        estimator = null
    }

    companion object {
        /** Counts runs of Latin vowels and Devanagari characters, at least 1. Good enough for amplitude. */
        fun estimateSyllables(text: String): Int {
            // Consecutive Devanagari characters form one group, so a whole Hindi word counts once;
            // "hello" counts 2.
            val vowelGroups = Regex("[aeiouyAEIOUऀ-ॿ]+").findAll(text).count()
            return vowelGroups.coerceAtLeast(1)
        }

        /**
         * Make text sound natural when spoken. Strips markdown, uses "rupees" for
         * the currency sign, reads IDs digit-by-digit with spaces, expands slashed
         * codes like MU/EN/26/0293, and drops grouping commas so numbers are not
         * read as decimals.
         */
        fun cleanForSpeech(raw: String): String {
            var t = raw
            t = t.replace(Regex("[*_#`>]+"), " ")
            t = t.replace("₹", " rupees ").replace(Regex("\\bRs\\.?\\s?"), "rupees ")
            // Slashed codes like MU/EN/26/0293 -> comma-separated parts, characters spaced out.
            t = t.replace(Regex("[A-Za-z0-9]{2,}(?:/[A-Za-z0-9-]+)+")) { m ->
                m.value.split('/').joinToString(", ") { part ->
                    if (part.all { it.isLetterOrDigit() || it == '-' })
                        part.filter { it.isLetterOrDigit() }.toList().joinToString(" ")
                    else part
                }
            }
            // Prefix codes and long hyphenated/digit IDs: letters and digits one by one.
            t = t.replace(Regex("[A-Z]{2,}-\\d[\\d-]+|\\b\\d{3,4}-\\d{3,4}(?:-\\d{3,4})?\\b")) { m ->
                m.value.filter { it.isLetterOrDigit() }.toList().joinToString(" ")
            }
            // Long bare digit runs (phone numbers, ref nos): spell out. Grouped amounts are not
            // bare, so 1,000,000 stays a number.
            t = t.replace(Regex("\\d{7,}")) { it.value.toList().joinToString(" ") }
            // Remove thousands and lakh separators so 28,925 is not read as 28.925, nor 1,50,000
            // as 1, 50000.
            t = t.replace(Regex("(?<=\\d),(?=(?:\\d\\d,)*\\d{3})"), "")
            t = t.replace(Regex("\\s+"), " ").trim()
            return t
        }
    }
}
