/*
 * Turns a ResolverRequest into a JSON string and parses the resolver's JSON reply into a
 * ResolverResponse. Decoding reads ok, requestId and logs first. A failed reply carries only the
 * diagnostic text and logs. A successful reply takes its candidates from the data object, and
 * builds a runtime status only when version or QuickJS fields are present. The private extensions
 * parse candidates recursively through entries and treat absent, null, blank or "null" strings as
 * missing.
 */
package br.com.evsavo.ninaplayer.download

import br.com.evsavo.ninaplayer.core.download.ResolvedChapter
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaCandidate
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaKind
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.core.download.ResolverResponse
import br.com.evsavo.ninaplayer.core.download.ResolverRuntimeStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Codifica requisições e decodifica respostas JSON do resolver.
 */
object ResolverJsonCodec {
    /**
     * Enums are sent by name; if a value is null, JSONObject.put removes the key instead of
     * writing null.
     */
    fun encode(request: ResolverRequest): String = JSONObject()
        .put("requestId", request.requestId)
        .put("operation", request.operation.name)
        .put("query", request.query)
        .put("url", request.url)
        .put("maxResults", request.maxResults)
        .put("linkedItemMode", request.linkedItemMode.name)
        .put("contentPreference", request.contentPreference.name)
        .toString()

    fun decode(raw: String): ResolverResponse {
        // Malformed text throws a JSONException out of decode.
        val root = JSONObject(raw)
        // A missing ok flag counts as failure.
        val ok = root.optBoolean("ok", false)
        // optString yields an empty string when requestId is absent.
        val requestId = root.optString("requestId")
        val logs = root.optJSONArray("logs")?.strings().orEmpty()
        if (!ok) {
            return ResolverResponse(
                requestId = requestId,
                ok = false,
                diagnosticText = root.optString("diagnosticText").takeIf(String::isNotBlank),
                normalizedLogs = logs,
            )
        }
        // A missing data object becomes an empty one, giving no candidates and a null status.
        val data = root.optJSONObject("data") ?: JSONObject()
        val candidates = when {
            // The "candidates" list takes priority when both keys exist; a value that is not an
            // array yields an empty list.
            data.has("candidates") -> data.optJSONArray("candidates")?.candidates().orEmpty()
            data.has("candidate") -> data.optJSONObject("candidate")?.let { listOf(parseCandidate(it)) }.orEmpty()
            else -> emptyList()
        }
        // The status is built when any one of the three keys is present and is null otherwise.
        val status = if (data.has("pythonVersion") || data.has("ytDlpVersion") || data.has("quickJs")) {
            val quickJs = data.optJSONObject("quickJs") ?: JSONObject()
            val notes = buildList {
                data.optNullableString("ejsError")?.let(::add)
                quickJs.optNullableString("error")?.let(::add)
                quickJs.optNullableString("stderr")?.takeIf(String::isNotBlank)?.let(::add)
            }
            // ready needs both the yt-dlp and ejs versions plus a QuickJS start with return code
            // 0; for example, started true with returnCode absent defaults to -1, so the result is
            // not ready.
            ResolverRuntimeStatus(
                ready = data.optNullableString("ytDlpVersion") != null &&
                    data.optNullableString("ejsVersion") != null &&
                    quickJs.optBoolean("started", false) &&
                    quickJs.optInt("returnCode", -1) == 0,
                pythonVersion = data.optNullableString("pythonVersion"),
                ytDlpVersion = data.optNullableString("ytDlpVersion"),
                ejsVersion = data.optNullableString("ejsVersion"),
                quickJsReady = quickJs.optBoolean("started", false) &&
                    quickJs.optInt("returnCode", -1) == 0,
                notes = notes,
            )
        } else null
        return ResolverResponse(
            requestId = requestId,
            ok = true,
            candidates = candidates,
            runtimeStatus = status,
            normalizedLogs = logs,
        )
    }

    /**
     * Missing webpageUrl or title becomes an empty string, while the other optional text fields
     * become null.
     */
    private fun parseCandidate(j: JSONObject): ResolvedMediaCandidate = ResolvedMediaCandidate(
        extractorId = j.optNullableString("extractorId"),
        webpageUrl = j.optString("webpageUrl"),
        title = j.optString("title"),
        artist = j.optNullableString("artist"),
        uploader = j.optNullableString("uploader"),
        durationSeconds = if (j.has("durationSeconds") && !j.isNull("durationSeconds")) j.optInt("durationSeconds") else null,
        thumbnailUrl = j.optNullableString("thumbnailUrl"),
        description = j.optNullableString("description"),
        kind = runCatching { ResolvedMediaKind.valueOf(j.optString("kind", "UNKNOWN")) }.getOrDefault(ResolvedMediaKind.UNKNOWN),
        isLive = j.optBoolean("isLive", false),
        chapters = j.optJSONArray("chapters")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.getJSONObject(i).let { c ->
                    ResolvedChapter(
                        title = c.optString("title"),
                        startSeconds = c.optInt("startSeconds", 0),
                        endSeconds = if (c.has("endSeconds") && !c.isNull("endSeconds")) c.optInt("endSeconds") else null,
                    )
                }
            }
        }.orEmpty(),
        entries = j.optJSONArray("entries")?.candidates().orEmpty(),
    )

    /**
     * Elements that are not objects are skipped.
     */
    private fun JSONArray.candidates(): List<ResolvedMediaCandidate> = (0 until length()).mapNotNull { i ->
        optJSONObject(i)?.let(::parseCandidate)
    }

    /**
     * Blank strings are dropped from the logs.
     */
    private fun JSONArray.strings(): List<String> = (0 until length())
        .map { i -> optString(i) }
        .filter(String::isNotBlank)

    private fun JSONObject.optNullableString(name: String): String? = if (!has(name) || isNull(name)) {
        null
    } else {
        // The literal text "null" is also treated as missing.
        optString(name).takeIf { it.isNotBlank() && it != "null" }
    }
}
