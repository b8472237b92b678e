/*
 * Holds the candidate metadata that MediaContentClassifier.classify reads to choose a kind.
 */
package br.com.evsavo.ninaplayer.core.agent

data class MediaCandidateDescriptor(
  val title: String,
  val durationSeconds: Int?,
  val description: String? = null,
  val chapters: List<MediaChapter> = emptyList(),
  val isLive: Boolean = false,
)
