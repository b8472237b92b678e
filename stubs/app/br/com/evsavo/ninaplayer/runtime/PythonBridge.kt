/*
 * STAND-IN. In the product, PythonBridge is the embedded Python runtime running yt-dlp (with
 * QuickJS) against YouTube; none of that can be had here. This stand-in does the same work on
 * local data: a catalogue of media files with their metadata, each with a YouTube-style watch URL.
 *
 * Setting: the system property `ninaplayer.resolver.catalog` names the catalogue, a JSON file
 *   {"bytesPerSecond": 65536,                       (optional: paces DOWNLOAD_SOURCE like a network)
 *    "entries": [{"id": "aaaaaaaaaaa", "file": "song.wav", "title": "...", "artist": "...",
 *                 "album": "...", "year": 2020, "durationSeconds": 3, "uploader": "...",
 *                 "description": "...", "filesize": 1234 (optional: the size announced)}],
 *    "playlists": [{"id": "PLxxxx", "title": "...", "entries": ["aaaaaaaaaaa"]}]}
 * with `file` relative to the catalogue's folder. Entry `id` is the video id of
 * https://www.youtube.com/watch?v=ID (also youtu.be/ID, /shorts/ID); playlists answer
 * https://www.youtube.com/playlist?list=ID.
 */
package br.com.evsavo.ninaplayer.runtime

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNUSED_PARAMETER")
class PythonBridge(context: Context) {
    fun runtimeStatus(): JSONObject = JSONObject(runJson(JSONObject().put("requestId", "runtime-status").put("operation", "HEALTH").toString()))

    fun runJson(requestJson: String): String {
        val request = JSONObject(requestJson)
        val requestId = request.optString("requestId")
        // What the run did, line by line, as the resolver's log; the error itself is the diagnostic text.
        val logs = JSONArray().put("[stand-in] ${request.optString("operation")} ${request.optString("url").ifBlank { request.optString("query") }}".trim())
        return runCatching {
            val catalogue = loadCatalogue()
            logs.put("[stand-in] catalogue ${System.getProperty(CATALOGUE_PROPERTY)}: ${catalogue.entries.size} entries")
            val data = when (val operation = request.optString("operation")) {
                "HEALTH" -> JSONObject()
                    .put("pythonVersion", "stand-in")
                    .put("ytDlpVersion", STAND_IN_VERSION)
                    .put("ejsVersion", STAND_IN_VERSION)
                    .put("quickJs", JSONObject().put("started", true).put("returnCode", 0))
                    .put("catalogEntries", catalogue.entries.size)
                "SEARCH_YOUTUBE" -> JSONObject().put("candidates", JSONArray(search(catalogue, request)))
                "INSPECT_URL" -> JSONObject().put("candidate", inspect(catalogue, request.optString("url")))
                "DOWNLOAD_SOURCE" -> download(catalogue, request)
                else -> throw ResolverError("ValueError", "unsupported operation $operation")
            }
            JSONObject().put("ok", true).put("requestId", requestId).put("data", data)
        }.getOrElse { error ->
            JSONObject()
                .put("ok", false)
                .put("requestId", requestId)
                .put("errorType", (error as? ResolverError)?.type ?: error.javaClass.simpleName)
                .put("diagnosticText", error.message)
                .put("logs", logs)
        }.toString()
    }

    private fun loadCatalogue(): Catalogue {
        val path = System.getProperty(CATALOGUE_PROPERTY)
            ?: throw ResolverError("RuntimeError", "resolver catalogue is not set ($CATALOGUE_PROPERTY)")
        val file = File(path)
        val json = JSONObject(file.readText())
        val entries = json.optJSONArray("entries") ?: JSONArray()
        return Catalogue(
            folder = file.absoluteFile.parentFile,
            bytesPerSecond = json.optLong("bytesPerSecond", 0L),
            entries = (0 until entries.length()).map(entries::getJSONObject),
            playlists = json.optJSONArray("playlists")?.let { list -> (0 until list.length()).map(list::getJSONObject) }.orEmpty(),
        )
    }

    /** Entries that hold every word of the query in their title, artist, album, uploader or description. */
    private fun search(catalogue: Catalogue, request: JSONObject): List<JSONObject> {
        val words = request.optString("query").lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotBlank)
        return catalogue.entries
            .filter { entry ->
                val text = listOf("title", "artist", "album", "uploader", "description").joinToString(" ") { entry.optString(it) }.lowercase()
                words.all(text::contains)
            }
            .take(request.optInt("maxResults", 10))
            .map { candidate(it, "SEARCH_RESULT") }
    }

    private fun inspect(catalogue: Catalogue, url: String): JSONObject {
        val uri = URI(url.trim())
        val listId = query(uri, "list")
        if (listId != null && uri.path.orEmpty().contains("/playlist")) {
            val playlist = catalogue.playlists.firstOrNull { it.optString("id") == listId }
                ?: throw ResolverError("DownloadError", "ERROR: [youtube:tab] $listId: The playlist does not exist")
            val ids = playlist.optJSONArray("entries") ?: JSONArray()
            return JSONObject()
                .put("extractorId", listId)
                .put("webpageUrl", "https://www.youtube.com/playlist?list=$listId")
                .put("title", playlist.optString("title"))
                .put("kind", "PLAYLIST")
                .put("entries", JSONArray((0 until ids.length()).map { candidate(entry(catalogue, ids.getString(it)), "VIDEO") }))
        }
        return candidate(entry(catalogue, videoId(uri)), "VIDEO")
    }

    /**
     * Copies the entry's file into `_runtime.stagingDir` as ID.part, resuming from a partial copy,
     * writes the checkpoint after each chunk and stops when the control file says PAUSE or CANCEL.
     */
    private fun download(catalogue: Catalogue, request: JSONObject): JSONObject {
        val runtime = request.getJSONObject("_runtime")
        val entry = entry(catalogue, videoId(URI(request.optString("url").trim())))
        val source = File(catalogue.folder, entry.getString("file"))
        val ext = source.extension.ifBlank { "bin" }
        val staging = File(runtime.getString("stagingDir")).apply { mkdirs() }
        val partial = File(staging, "${entry.getString("id")}.$ext.part")
        val output = File(staging, "${entry.getString("id")}.$ext")
        val checkpoint = File(runtime.getString("checkpointPath"))
        val control = File(runtime.getString("controlPath"))
        val total = source.length()
        val announced = entry.optLong("filesize", total)
        if (announced - partial.length() > staging.usableSpace) {
            throw ResolverError("OSError", "[Errno 28] No space left on device: '${partial.path}'")
        }
        RandomAccessFile(partial, "rw").use { out ->
            source.inputStream().use { input ->
                var done = out.length().coerceAtMost(total)
                out.setLength(done)
                out.seek(done)
                input.skip(done)
                val buffer = ByteArray(CHUNK_BYTES)
                while (true) {
                    when (controlAction(control)) {
                        "CANCEL" -> {
                            partial.delete()
                            return JSONObject().put("status", "cancelled")
                        }
                        "PAUSE" -> return JSONObject().put("status", "paused").put("downloadedBytes", done)
                    }
                    val count = input.read(buffer)
                    if (count < 0) break
                    out.write(buffer, 0, count)
                    done += count
                    writeCheckpoint(checkpoint, request.optString("url"), done, total, partial)
                    // Speed here comes only from this sleep, paced by the catalogue's
                    // bytesPerSecond; when that is 0 or absent the copy runs as fast as the disk
                    // allows. For example, a 16384-byte chunk at 65536 bytes per second sleeps 250
                    // ms.
                    if (catalogue.bytesPerSecond > 0) Thread.sleep(count * 1000L / catalogue.bytesPerSecond)
                }
            }
        }
        output.delete()
        check(partial.renameTo(output)) { "could not finish ${output.path}" }
        writeCheckpoint(checkpoint, request.optString("url"), total, total, output)
        return JSONObject()
            .put("status", "downloaded")
            .put("outputPath", output.absolutePath)
            .put("downloadedBytes", total)
            .put("totalBytes", total)
            .put("title", entry.optString("title"))
            .put("artist", entry.opt("artist"))
            .put("album", entry.opt("album"))
            .put("year", entry.opt("year"))
            .put("ext", ext)
            .put("webpageUrl", watchUrl(entry.getString("id")))
    }

    private fun controlAction(control: File): String? =
        runCatching { JSONObject(control.readText()).optString("action") }.getOrNull()

    private fun writeCheckpoint(file: File, url: String, done: Long, total: Long, partial: File) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(
            JSONObject()
                .put("sourceUrl", url)
                .put("bytesDownloaded", done)
                .put("totalBytes", total)
                .put("partialFileUri", partial.absolutePath)
                .toString(),
        )
        temp.renameTo(file)
    }

    /**
     * Only ids listed in the catalogue resolve here; any other id gets this yt-dlp-style "Video
     * unavailable" error, even for a video that exists on YouTube.
     */
    private fun entry(catalogue: Catalogue, id: String): JSONObject =
        catalogue.entries.firstOrNull { it.optString("id") == id }
            ?: throw ResolverError("DownloadError", "ERROR: [youtube] $id: Video unavailable. This video is not available")

    private fun candidate(entry: JSONObject, kind: String): JSONObject = JSONObject()
        .put("extractorId", entry.getString("id"))
        .put("webpageUrl", watchUrl(entry.getString("id")))
        .put("title", entry.optString("title"))
        .put("artist", entry.opt("artist"))
        .put("uploader", entry.opt("uploader"))
        .put("durationSeconds", entry.opt("durationSeconds"))
        .put("description", entry.opt("description"))
        .put("kind", kind)

    private fun videoId(uri: URI): String {
        val segments = uri.path.orEmpty().split('/').filter(String::isNotBlank)
        return when {
            uri.host.orEmpty().lowercase() == "youtu.be" -> segments.firstOrNull()
            segments.firstOrNull() in setOf("shorts", "embed", "live") -> segments.getOrNull(1)
            else -> query(uri, "v")
        } ?: throw ResolverError("DownloadError", "ERROR: [generic] Unsupported URL: $uri")
    }

    private fun query(uri: URI, name: String): String? = uri.rawQuery.orEmpty().split('&')
        .map { it.split('=', limit = 2) }
        .firstOrNull { it.size == 2 && it[0] == name }
        ?.get(1)

    private fun watchUrl(id: String) = "https://www.youtube.com/watch?v=$id"

    private class Catalogue(
        val folder: File,
        val bytesPerSecond: Long,
        val entries: List<JSONObject>,
        val playlists: List<JSONObject>,
    )

    private class ResolverError(val type: String, message: String) : Exception(message)

    companion object {
        const val CATALOGUE_PROPERTY = "ninaplayer.resolver.catalog"
        private const val STAND_IN_VERSION = "ninaplayer-stand-in-1"
        private const val CHUNK_BYTES = 16 * 1024
    }
}
