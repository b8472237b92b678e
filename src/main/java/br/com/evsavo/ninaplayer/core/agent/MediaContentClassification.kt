/*
 * Result of classify: kind, confidence clamped to 0..100, handling and the collected reasons.
 */
package br.com.evsavo.ninaplayer.core.agent

data class MediaContentClassification(
  val kind: MediaContentKind,
  val confidencePercent: Int,
  val collectionHandling: CollectionHandling,
  val reasons: List<String>,
)
