package com.lorroto.offline.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the app keeps on the phone.
 *
 * Rules and specimen ship inside the APK. Passes live in an encrypted file.
 */
class Store(private val context: Context) {

    private val secure by lazy { SecureFile(File(context.filesDir, "passes.enc")) }
    private val legacyFile get() = File(context.filesDir, "passes.json")

    // ----- bundled, read-only -----

    fun loadRules(): List<Rule> {
        val text = context.assets.open("irdai-rules.json").bufferedReader().use { it.readText() }
        val arr = JSONObject(text).getJSONArray("rules")
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val s = r.getJSONObject("source")
            Rule(
                id = r.getString("id"),
                title = r.getString("title"),
                plain = r.getString("plain"),
                quote = r.getString("quote"),
                source = RuleSource(
                    document = s.getString("document"),
                    ref = s.optString("ref").ifBlank { null },
                    date = s.getString("date"),
                    section = s.optString("section").ifBlank { null },
                    page = if (s.isNull("page")) null else s.optInt("page"),
                    url = s.optString("url").ifBlank { null },
                ),
            )
        }
    }

    fun specimen(): Pass {
        val text = context.assets.open("specimen.json").bufferedReader().use { it.readText() }
        return Pass.fromJson(JSONObject(text))
    }

    // ----- the one encrypted file -----

    fun loadPasses(): List<Pass> {
        // Runs first so a plain file left by a failed secure write moves into the encrypted file
        // before anything is read.
        migrateLegacy()
        // An unreadable encrypted file falls back to the plain file, if any; unparseable content
        // gives an empty list, not an error.
        val bytes = runCatching { secure.read() }.getOrNull()
            ?: return readLegacy() ?: emptyList()
        return runCatching { parsePasses(bytes.toString(Charsets.UTF_8)) }.getOrDefault(emptyList())
    }

    fun savePasses(passes: List<Pass>) {
        val json = JSONArray(passes.map { it.toJson() }).toString()
        // Deleting the plain copy on success stops the next load migrating older passes over
        // these.
        val written = runCatching { secure.write(json.toByteArray(Charsets.UTF_8)) }
        if (written.isSuccess) {
            legacyFile.delete()
        } else {
            // The secure write failed: fall back to a plain file.
            legacyFile.writeText(json)
        }
    }

    private fun migrateLegacy() {
        if (!legacyFile.exists()) return
        // A plain file that does not parse (cut short by an interrupted write) is not moved over
        // the encrypted passes.
        val passes = readLegacy() ?: return
        val done = runCatching {
            secure.write(JSONArray(passes.map { it.toJson() }).toString().toByteArray(Charsets.UTF_8))
        }
        // On failure the plain file stays, so loading can still fall back to it.
        if (done.isSuccess) legacyFile.delete()
    }

    /** The plain file's passes, or null when it is missing or does not parse. */
    private fun readLegacy(): List<Pass>? =
        runCatching { parsePasses(legacyFile.readText()) }.getOrNull()

    private fun parsePasses(json: String): List<Pass> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { Pass.fromJson(arr.getJSONObject(it)) }
    }

    // ----- import -----

    /**
     * Takes either a pass link or pass JSON, and hands back the passes.
     */
    suspend fun parseImport(text: String): List<Pass> {
        val input = text.trim()
        if (input.isEmpty()) {
            throw IllegalArgumentException("Paste a pass link or pass JSON first.")
        }
        val json = if (input.startsWith("http://") || input.startsWith("https://")) {
            fetch(input)
        } else {
            input
        }
        // Object first, then array.
        val node = runCatching { JSONObject(json) }.getOrNull()
            ?: runCatching { JSONArray(json) }.getOrNull()
            ?: throw IllegalStateException("That is not pass JSON.")

        return when (node) {
            is JSONArray -> (0 until node.length()).map { Pass.fromJson(node.getJSONObject(it)) }
            is JSONObject -> listOf(Pass.fromJson(node.optJSONObject("pass") ?: node))
            else -> error("That is not pass JSON.")
        }
    }

    /**
     * Downloads the pass behind a link. A `/p/<id>` page link is rewritten to
     * its `/api/pass/<id>` endpoint; any other link is fetched as it is.
     */
    private suspend fun fetch(link: String): String = withContext(Dispatchers.IO) {
        val endpoint = Regex("""^(https?://[^/]+)/p/([^/?#]+)""")
            .find(link)
            ?.let { "${it.groupValues[1]}/api/pass/${it.groupValues[2]}" }
            ?: link

        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            val code = conn.responseCode
            // Not an IOException, so it passes the catch below with the status code kept.
            if (code !in 200..299) {
                throw IllegalStateException("The link answered ${conn.responseCode}.")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            throw IllegalStateException(
                "No signal. Paste the pass JSON instead, or try the link when you are online."
            )
        } finally {
            conn.disconnect()
        }
    }

    /** Merge an import into what is already held, replacing by name + policy number. */
    fun mergeAndSave(existing: List<Pass>, incoming: List<Pass>): List<Pass> {
        // Replaced passes move to the end; of duplicates within the incoming list the last is kept,
        // so no two passes share the list's key.
        val byKey = incoming.associateBy { it.name to it.policyNumber }
        val kept = existing.filterNot { (it.name to it.policyNumber) in byKey }
        val merged = kept + byKey.values
        savePasses(merged)
        return merged
    }
}
