/*
 * A candidate's chapter; the classifier reads only its title and ignores the times.
 */
package br.com.evsavo.ninaplayer.core.agent

data class MediaChapter(
  val title: String,
  val startSeconds: Int,
  val endSeconds: Int? = null,
)
