/*
 * Turns a model's free-form catalog-enrichment reply into a CatalogEnrichmentResult for one track.
 * parse tolerates text around the JSON, unknown enum names, missing fields and out-of-range
 * numbers by dropping the item or falling back to a default. It stamps every tag, recording and
 * work with the caller's provenance. resultContext goes the other way and writes a result back
 * into a smaller JSONObject that leaves out provenance and source URLs.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.catalog.CatalogEnrichmentResult
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.MusicalWorkCandidate
import br.com.evsavo.ninaplayer.core.catalog.RecordingClassification
import br.com.evsavo.ninaplayer.core.catalog.RecordingKind
import br.com.evsavo.ninaplayer.core.catalog.SemanticMusicTag
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.catalog.WorkRelationKind
import br.com.evsavo.ninaplayer.core.library.TrackId
import org.json.JSONArray
import org.json.JSONObject

object CatalogEnrichmentJsonCodec {
    fun parse(
        raw: String,
        trackId: TrackId,
        provenance: TagProvenance,
        providerId: String?,
        model: String?,
        researchPerformed: Boolean
    ): CatalogEnrichmentResult {
        // Throws when the reply holds no JSON object, so a reply with no usable JSON fails as a
        // whole rather than yielding an empty result.
        val root = extractJson(raw)
        val tags = buildList {
            val array = root.optJSONArray("tags") ?: JSONArray()
            for (index in 0 until array.length()) {
                // A tag entry is dropped when it is not an object, when its facet names no
                // CatalogFacet, or when its value is blank after trimming.
                val item = array.optJSONObject(index) ?: continue
                val facet = enumValue<CatalogFacet>(item.optString("facet")) ?: continue
                val value = item.optString("value").trim()
                if (value.isEmpty()) continue
                add(
                    SemanticMusicTag(
                        facet = facet,
                        value = value,
                        confidence = confidence(item.optDouble("confidence", 0.7)),
                        provenance = provenance,
                        evidence = item.optString("evidence").takeIf { it.isNotBlank() },
                        sourceUrl = item.optString("sourceUrl").takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    )
                )
            }
        }
        val recordingJson = root.optJSONObject("recording")
        // With no "recording" object the result still carries a classification, built from
        // provenance alone.
        val recording = if (recordingJson == null) {
            RecordingClassification(provenance = provenance)
        } else {
            RecordingClassification(
                kind = enumValue<RecordingKind>(recordingJson.optString("kind")) ?: RecordingKind.UNKNOWN,
                relation = enumValue<WorkRelationKind>(recordingJson.optString("relation")) ?: WorkRelationKind.UNKNOWN,
                performer = recordingJson.optString("performer").takeIf { it.isNotBlank() },
                releaseYear = recordingJson.optInt("releaseYear").takeIf { it in 1900..2100 },
                confidence = confidence(recordingJson.optDouble("confidence", 0.0)),
                provenance = provenance,
                evidence = recordingJson.optString("evidence").takeIf { it.isNotBlank() },
                sourceUrl = recordingJson.optString("sourceUrl").takeIf { it.startsWith("https://") || it.startsWith("http://") }
            )
        }
        val workJson = root.optJSONObject("work")
        // A work candidate exists only when "title" is non-blank after trimming; otherwise work is
        // null even if other work fields are present.
        val work = workJson
            ?.optString("title")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { title ->
                MusicalWorkCandidate(
                    title = title,
                    primaryCreator = workJson.optString("primaryCreator").takeIf { it.isNotBlank() },
                    firstReleaseYear = workJson.optInt("firstReleaseYear").takeIf { it in 1800..2100 },
                    language = workJson.optString("language").takeIf { it.isNotBlank() },
                    confidence = confidence(workJson.optDouble("confidence", 0.0)),
                    provenance = provenance,
                    evidence = workJson.optString("evidence").takeIf { it.isNotBlank() },
                    sourceUrl = workJson.optString("sourceUrl").takeIf { it.startsWith("https://") || it.startsWith("http://") }
                )
            }
        // Prompts of 8 to 90 characters after trimming are kept in their given order, and at most
        // the first two survive; "More jazz" (9 characters) passes, "Jazz" does not.
        val suggestedPrompts = root.optJSONArray("suggestedPrompts")
            ?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val prompt = array.optString(index).trim()
                        if (prompt.length in 8..90) add(prompt)
                    }
                }.take(2)
            }
            .orEmpty()
        return CatalogEnrichmentResult(
            trackId = trackId,
            tags = tags,
            recording = recording,
            work = work,
            researchPerformed = researchPerformed,
            providerId = providerId,
            model = model,
            suggestedPrompts = suggestedPrompts
        )
    }

    /**
     * Null performer, year, evidence or work values leave their keys out, and tags keep only
     * facet, value, confidence and evidence.
     */
    fun resultContext(result: CatalogEnrichmentResult): JSONObject = JSONObject()
        .put(
            "tags",
            JSONArray().apply {
                result.tags.forEach { tag ->
                    put(
                        JSONObject()
                            .put("facet", tag.facet.name)
                            .put("value", tag.value)
                            .put("confidence", tag.confidence)
                            .put("evidence", tag.evidence)
                    )
                }
            }
        )
        .put(
            "recording",
            JSONObject()
                .put("kind", result.recording.kind.name)
                .put("relation", result.recording.relation.name)
                .put("performer", result.recording.performer)
                .put("releaseYear", result.recording.releaseYear)
                .put("confidence", result.recording.confidence)
        )
        .put(
            "work",
            result.work?.let {
                JSONObject()
                    .put("title", it.title)
                    .put("primaryCreator", it.primaryCreator)
                    .put("firstReleaseYear", it.firstReleaseYear)
                    .put("language", it.language)
                    .put("confidence", it.confidence)
            }
        )
        .put("suggestedPrompts", JSONArray(result.suggestedPrompts))

    // Accepts either a bare JSON object or one embedded in surrounding text.
    private fun extractJson(raw: String): JSONObject {
        // A reply that starts with "{" is parsed whole; otherwise the span from the first "{" to
        // the last "}" is used, so "Sure: {\"tags\":[]} done" yields {"tags":[]}.
        val trimmed = raw.trim()
        if (trimmed.startsWith("{")) return JSONObject(trimmed)
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        // require throws IllegalArgumentException when there is no brace pair in order.
        require(start >= 0 && end > start) { "Catalog response has no JSON object" }
        return JSONObject(trimmed.substring(start, end + 1))
    }

    /**
     * Matches names case-insensitively after trimming, so " unknown " gives UNKNOWN; an empty or
     * unmatched name gives null.
     */
    private inline fun <reified T : Enum<T>> enumValue(raw: String): T? =
        enumValues<T>().firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }

    /**
     * Clamps a confidence into 0.0..1.0, with NaN counting as 0.0; for example, 1.3 becomes 1.0
     * and -0.2 becomes 0.0.
     */
    private fun confidence(value: Double): Double =
        if (value.isNaN() || value < 0.0) 0.0 else value.coerceAtMost(1.0)
}
