package com.lorroto.offline.ai

import android.content.Context
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

/**
 * The on-device model. Reads .litertlm model files from app storage or /data/local/tmp
 * and runs them through the LiteRT-LM API.
 */
class GemmaEngine(private val context: Context) {

    private var engine: Engine? = null

    /** Directories searched for model files. */
    fun searchDirs(): List<File> = listOfNotNull(
        context.getExternalFilesDir(null),     // /sdcard/Android/data/<pkg>/files
        context.filesDir,                       // /data/data/<pkg>/files
        File("/data/local/tmp")
    )

    /**
     * Find a usable model file: in the first directory holding any readable .litertlm,
     * the most recently modified one.
     */
    fun findModel(): File? {
        // Directory order decides: a file in an earlier directory wins even if a later one holds a
        // newer model.
        for (dir in searchDirs()) {
            val match = dir.listFiles { f ->
                f.isFile && f.canRead() && f.name.endsWith(".litertlm")
            }
            // listFiles returns null for a missing or unreadable directory, and the search then
            // moves on to the next one.
            if (!match.isNullOrEmpty()) return match.maxByOrNull { it.lastModified() }
        }
        return null
    }

    /** Load the model into memory on the default dispatcher. */
    suspend fun load(model: File) = withContext(Dispatchers.Default) {
        // Releases any previous engine first; if initialization below throws, isLoaded stays
        // false.
        close()
        val config = EngineConfig(
            modelPath = model.absolutePath,
            backend = Backend.CPU(),
            cacheDir = context.cacheDir.path
        )
        engine = Engine(config).also { it.initialize() }
    }

    val isLoaded get() = engine != null

    private var conversation: Conversation? = null

    /** Start a multi-turn conversation using the given system prompt. */
    fun startConversation(systemPrompt: String) {
        conversation?.close()
        // Throws NullPointerException when no model is loaded.
        conversation = engine!!.createConversation(
            ConversationConfig(
                systemInstruction = Contents.of(systemPrompt),
                samplerConfig = SamplerConfig(topK = 40, topP = 0.9, temperature = 0.4)
            )
        )
    }

    /** Stream the model's reply to one user turn. Emits partial text as it generates. */
    fun reply(userText: String): Flow<String> = callbackFlow {
        // Thrown on collection, so the flow fails rather than emitting nothing.
        val conv = conversation ?: throw IllegalStateException("Gemma conversation not started")
        conv.sendMessageAsync(userText, object : MessageCallback {
            override fun onMessage(message: Message) { trySend(message.toString()) }
            override fun onDone() { close() }
            override fun onError(throwable: Throwable) { close(cause = throwable) }
        })
        // Keeps the flow open until onDone or onError closes it; callbackFlow requires this.
        awaitClose { }
    }

    fun close() {
        // Each close is guarded separately so both fields are always cleared.
        runCatching { conversation?.close() }
        runCatching { engine?.close() }
        conversation = null
        engine = null
    }
}
