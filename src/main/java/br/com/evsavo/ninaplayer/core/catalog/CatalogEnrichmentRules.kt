/*
 * Decides whether a track still needs web research, merges tag lists, and derives the track's
 * enrichment state. needsWebResearch tests identity, tags, recording and work against the policy
 * threshold. mergeTags keeps one tag per facet and normalized value. resultingState ranks
 * provenance. All three are stateless.
 */
package br.com.evsavo.ninaplayer.core.catalog

object CatalogEnrichmentRules {
    /**
     * Passes null recording and work, so both ambiguity checks are true and this returns true
     * whenever maxWebQueriesPerTrack is above zero.
     */
    fun needsWebResearch(
        metadata: LocalCatalogMetadata,
        proposedTags: List<SemanticMusicTag>,
        policy: CatalogEnrichmentPolicy,
    ): Boolean = needsWebResearch(metadata, proposedTags, null, null, policy)

    fun needsWebResearch(
        metadata: LocalCatalogMetadata,
        proposedTags: List<SemanticMusicTag>,
        recording: RecordingClassification? = null,
        work: MusicalWorkCandidate? = null,
        policy: CatalogEnrichmentPolicy = CatalogEnrichmentPolicy(),
    ): Boolean {
        val sparseIdentity = metadata.title.isNullOrBlank() || metadata.artist.isNullOrBlank()
        // ERA and RECORDING_VERSION tags never count as useful, but lowConfidence still checks
        // them, so one weak ERA tag can trigger research.
        val usefulSemanticTags = proposedTags.filter { tag ->
            tag.facet !in setOf(CatalogFacet.ERA, CatalogFacet.RECORDING_VERSION)
        }
        val noUsefulTags = usefulSemanticTags.isEmpty()
        val lowConfidence =
            proposedTags.any { it.confidence < policy.webResearchConfidenceThreshold }
        val versionAmbiguous = recording == null ||
            recording.kind == RecordingKind.UNKNOWN ||
            recording.confidence < policy.webResearchConfidenceThreshold
        val workAmbiguous = work == null || work.confidence < policy.webResearchConfidenceThreshold
        // A query budget of zero or less turns research off, whatever the other checks say.
        return policy.maxWebQueriesPerTrack > 0 &&
            (sparseIdentity || noUsefulTags || lowConfidence || versionAmbiguous || workAmbiguous)
    }

    fun mergeTags(
        existing: List<SemanticMusicTag>,
        incoming: List<SemanticMusicTag>,
    ): List<SemanticMusicTag> {
        val priority = mapOf(
            TagProvenance.USER to 4,
            TagProvenance.LOCAL_METADATA to 3,
            TagProvenance.WEB_RESEARCH to 2,
            TagProvenance.MODEL_KNOWLEDGE to 1,
        )
        return (existing + incoming)
            .groupBy { it.facet to it.normalizedValue }
            .values
            .map { variants ->
                variants.maxWithOrNull(
                    compareBy<SemanticMusicTag> { if (it.userLocked) 1 else 0 }
                        .thenBy { priority.getValue(it.provenance) }
                        .thenBy { it.confidence },
                )!!
            }.sortedWith(compareBy<SemanticMusicTag> { it.facet.name }.thenBy { it.normalizedValue })
    }

    fun resultingState(
        tags: List<SemanticMusicTag>,
        recording: RecordingClassification?,
        work: MusicalWorkCandidate?,
    ): CatalogTrackState = when {
        // The branches run in order and the first match wins. A user-locked tag plus web tags
        // gives USER_REVIEWED. An unlocked USER tag alone does not count here.
        tags.any { it.provenance == TagProvenance.USER && it.userLocked } ||
            recording?.provenance == TagProvenance.USER ||
            work?.provenance == TagProvenance.USER -> CatalogTrackState.USER_REVIEWED
        tags.any { it.provenance == TagProvenance.WEB_RESEARCH } ||
            recording?.provenance == TagProvenance.WEB_RESEARCH ||
            work?.provenance == TagProvenance.WEB_RESEARCH -> CatalogTrackState.WEB_ENRICHED
        tags.any { it.provenance == TagProvenance.MODEL_KNOWLEDGE } ||
            recording?.provenance == TagProvenance.MODEL_KNOWLEDGE ||
            work?.provenance == TagProvenance.MODEL_KNOWLEDGE -> CatalogTrackState.MODEL_ENRICHED
        // A null recording or work passes these != checks, so an empty tag list with nothing local
        // gives UNENRICHED.
        tags.isEmpty() && recording?.provenance != TagProvenance.LOCAL_METADATA &&
            work?.provenance != TagProvenance.LOCAL_METADATA -> CatalogTrackState.UNENRICHED
        else -> CatalogTrackState.METADATA_ONLY
    }
}
