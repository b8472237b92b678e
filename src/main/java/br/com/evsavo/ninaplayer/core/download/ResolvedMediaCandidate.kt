/*
 * Describes one resolved media item with optional metadata, chapters and nested entries of the
 * same type, and can reduce itself to the agent's content descriptor.
 */
package br.com.evsavo.ninaplayer.core.download

import br.com.evsavo.ninaplayer.core.agent.MediaCandidateDescriptor
import br.com.evsavo.ninaplayer.core.agent.MediaChapter

data class ResolvedMediaCandidate(
    val extractorId: String?,
    val webpageUrl: String,
    val title: String,
    val artist: String? = null,
    val uploader: String? = null,
    val durationSeconds: Int? = null,
    val thumbnailUrl: String? = null,
    val description: String? = null,
    val kind: ResolvedMediaKind = ResolvedMediaKind.UNKNOWN,
    val isLive: Boolean = false,
    val chapters: List<ResolvedChapter> = emptyList(),
    val entries: List<ResolvedMediaCandidate> = emptyList(),
) {
    /**
     * Keeps only title, duration, description, live flag and chapters; identifiers, URLs, people,
     * thumbnail, kind and nested entries are dropped.
     */
    fun asContentDescriptor(): MediaCandidateDescriptor =
        MediaCandidateDescriptor(
            title = title,
            durationSeconds = durationSeconds,
            description = description,
            chapters = chapters.map { MediaChapter(it.title, it.startSeconds, it.endSeconds) },
            isLive = isLive,
        )
}
