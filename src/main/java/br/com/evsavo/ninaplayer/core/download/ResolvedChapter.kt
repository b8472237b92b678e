/*
 * A titled chapter starting at startSeconds, with an optional endSeconds that defaults to null.
 */
package br.com.evsavo.ninaplayer.core.download

data class ResolvedChapter(
    val title: String,
    val startSeconds: Int,
    val endSeconds: Int? = null,
)
