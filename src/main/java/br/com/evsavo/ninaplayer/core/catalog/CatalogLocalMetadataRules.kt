/*
 * Derives semantic tags for a track from its local metadata alone: genre values, a decade era from
 * the year, and a recording version found by keyword markers in title, album and file name.
 * seedRecording reruns seedTags and turns the recording-version tag, if any, into a
 * RecordingClassification.
 */
package br.com.evsavo.ninaplayer.core.catalog

object CatalogLocalMetadataRules {

    fun seedTags(metadata: LocalCatalogMetadata): List<SemanticMusicTag> {
        val tags = mutableListOf<SemanticMusicTag>()

        // Each genre value becomes a full-confidence tag after trimming, dropping blanks and
        // removing case-insensitive duplicates.
        metadata.existingGenre
            .splitMusicalValues()
            .forEach { genre ->
                tags += SemanticMusicTag(
                    facet = CatalogFacet.GENRE,
                    value = genre,
                    confidence = 1.0,
                    provenance = TagProvenance.LOCAL_METADATA,
                    evidence = "Gênero presente nos metadados locais",
                )
            }

        // Years outside 1900..2100 give no era tag, and integer division rounds down to the
        // decade, so 1987 gives "1980".
        metadata.year
            ?.takeIf { it in 1900..2100 }
            ?.let { year ->
                tags += SemanticMusicTag(
                    facet = CatalogFacet.ERA,
                    value = (year / 10 * 10).toString(),
                    confidence = 1.0,
                    provenance = TagProvenance.LOCAL_METADATA,
                    evidence = "$year presente nos metadados locais",
                )
            }

        // The text is lowercased so the lowercase marker patterns can match: a title "Song (Ao
        // Vivo)" becomes "song (ao vivo)" and matches LIVE.
        val version = listOfNotNull(
            metadata.title,
            metadata.album,
            metadata.fileName,
        ).joinToString(" ").lowercase()

        // Only the first matching marker adds a tag, so at most one recording-version tag is
        // produced.
        recordingMarkers.firstNotNullOfOrNull { (pattern, kind) ->
            kind.takeIf { pattern.containsMatchIn(version) }
        }?.let { kind ->
            tags += SemanticMusicTag(
                facet = CatalogFacet.RECORDING_VERSION,
                value = kind.name.lowercase(),
                confidence = 0.90,
                provenance = TagProvenance.LOCAL_METADATA,
                evidence = "Marcador textual nos metadados/nome do arquivo",
            )
        }

        return tags
    }

    /**
     * Reverses the lowercased enum name, so "radio_edit" maps back to RADIO_EDIT, and an
     * unparsable value falls back to UNKNOWN. Returns null when no marker matched.
     */
    fun seedRecording(metadata: LocalCatalogMetadata): RecordingClassification? =
        seedTags(metadata)
            .firstOrNull { it.facet == CatalogFacet.RECORDING_VERSION }
            ?.let { tag ->
                RecordingClassification(
                    kind = runCatching { RecordingKind.valueOf(tag.value.uppercase()) }
                        .getOrDefault(RecordingKind.UNKNOWN),
                    performer = metadata.artist,
                    releaseYear = metadata.year,
                    confidence = tag.confidence,
                    provenance = TagProvenance.LOCAL_METADATA,
                    evidence = tag.evidence,
                )
            }

    /**
     * Null input gives an empty list, and among case-only duplicates the first spelling is kept.
     */
    private fun String?.splitMusicalValues(): List<String> =
        this?.split(*charArrayOf())
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?.distinctBy { it.lowercase() }
            ?: emptyList()

    // Checked in order; the first matching marker decides the recording kind.
    private val recordingMarkers: List<Pair<Regex, RecordingKind>> = listOf(
        Regex("\\b(live|ao vivo|concert|show)\\b") to RecordingKind.LIVE,
        Regex("\\b(acoustic|acustic[oa])\\b") to RecordingKind.ACOUSTIC,
        Regex("\\b(remix|mix)\\b") to RecordingKind.REMIX,
        Regex("\\b(remaster(?:ed)?)\\b") to RecordingKind.REMASTER,
        Regex("\\b(instrumental)\\b") to RecordingKind.INSTRUMENTAL,
        Regex("\\b(karaoke)\\b") to RecordingKind.KARAOKE,
        Regex("\\b(radio edit)\\b") to RecordingKind.RADIO_EDIT,
        Regex("\\b(demo)\\b") to RecordingKind.DEMO,
    )
}
