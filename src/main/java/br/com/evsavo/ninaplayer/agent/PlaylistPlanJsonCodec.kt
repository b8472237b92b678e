/*
 * Turns an LLM's playlist reply, which may be wrapped in Markdown fences or surrounding prose,
 * into a PlaylistPlan. parse first cuts out the first balanced JSON object with extractJsonObject.
 * It then reads the operation, target, display name and planned tracks, plus an optional dynamic
 * rule built through parseRule and parseCriteria. Unknown enum names and missing required fields
 * surface as exceptions from valueOf or the org.json getters instead of being skipped.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.PlannedTrack
import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlan
import br.com.evsavo.ninaplayer.core.agent.ReferenceMode
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistTagCriterion
import br.com.evsavo.ninaplayer.core.library.TrackId

import org.json.JSONArray
import org.json.JSONObject

object PlaylistPlanJsonCodec {
    fun parse(raw: String): PlaylistPlan {
        val json = JSONObject(extractJsonObject(raw))
        // operation is required and must match a PlaylistOperation name exactly; any other value
        // throws IllegalArgumentException.
        val operation = PlaylistOperation.valueOf(json.getString("operation"))
        val target = json.optNullableString("targetPlaylistId")?.let(::PlaylistId)
        val tracks = mutableListOf<PlannedTrack>()
        // A missing tracks array yields an empty track list, not an error.
        val array = json.optJSONArray("tracks") ?: JSONArray()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // artist and title are required in each item; the other fields become null when
            // absent, blank or the literal text null.
            tracks += PlannedTrack(
                artist = item.getString("artist"),
                title = item.getString("title"),
                reason = item.optNullableString("reason"),
                localTrackId = item.optNullableString("localTrackId")?.let(::TrackId),
                sourceUrl = item.optNullableString("sourceUrl"),
                referenceMode = item.optNullableString("referenceMode")?.let(ReferenceMode::valueOf)
            )
        }
        // displayName is required, while playlistMode, dynamicRule and originalUserIntent are
        // optional.
        val mode = json.optNullableString("playlistMode")?.let(PlaylistMode::valueOf)
        val name = json.getString("displayName")
        val dynamicRule = json.optJSONObject("dynamicRule")?.let(::parseRule)
        val originalUserIntent = json.optNullableString("originalUserIntent")
        return PlaylistPlan(operation, target, name, tracks, mode, dynamicRule, originalUserIntent)
    }

    /**
     * Depth counting starts at the first '{' and returns as soon as depth drops back to zero, so
     * any text after the object is ignored. Braces inside quoted strings don't count, and a
     * backslash escapes the next character. For input Sure: {"n":"a}b"} done the result is
     * {"n":"a}b"}.
     */
    internal fun extractJsonObject(raw: String): String {
        // Fence markers are stripped only at the very start and end; other leading text is handled
        // by the search for '{'.
        val clean = raw.trim().removePrefix("```json").removePrefix("```JSON").removePrefix("```").removeSuffix("```").trim()
        val start = clean.indexOf('{')
        // Input with no '{' at all fails here with IllegalArgumentException.
        require(start >= 0) { "playlist response has no JSON object" }
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until clean.length) {
            val ch = clean[i]
            if (inString) {
                when {
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inString = false
                }
            } else when (ch) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return clean.substring(start, i + 1)
                }
            }
        }
        // Reached only when the scan ends with depth still above zero, for example an object cut
        // off mid-reply; this throws IllegalStateException.
        error("playlist response has an incomplete JSON object")
    }

    /**
     * Absent keys, JSON null, blank strings and the literal word null after trimming all give
     * null, and other values come back trimmed.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name).trim().takeIf(String::isNotEmpty)?.takeUnless { it == "null" }
    }

    /**
     * Missing numbers take defaults and out-of-range ones are clamped. targetTrackCount 0 becomes
     * 1 and 900 becomes 500, maxTracksPerArtist is held to 1..50 and minOverallScore to 0.0..1.0.
     * allowWebFill defaults to true.
     */
    private fun parseRule(json: JSONObject): DynamicPlaylistRule = DynamicPlaylistRule(
        targetTrackCount = json.optInt("targetTrackCount", 20).coerceIn(1, 500),
        include = parseCriteria(json, "include"),
        exclude = parseCriteria(json, "exclude"),
        allowWebFill = json.optBoolean("allowWebFill", true),
        minOverallScore = json.optDouble("minOverallScore", 0.30).coerceIn(0.0, 1.0),
        maxTracksPerArtist = json.optInt("maxTracksPerArtist", 2).coerceIn(1, 50)
    )

    /**
     * An absent array gives no criteria. Each item needs a known CatalogFacet name and a value,
     * while minConfidence (0.65), weight (1.0) and required (false) fall back to defaults and are
     * not clamped.
     */
    private fun parseCriteria(json: JSONObject, name: String): List<PlaylistTagCriterion> {
        val array = json.optJSONArray(name) ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(PlaylistTagCriterion(CatalogFacet.valueOf(item.getString("facet")), item.getString("value"), item.optDouble("minConfidence", 0.65), item.optDouble("weight", 1.0), item.optBoolean("required", false)))
            }
        }
    }
}
