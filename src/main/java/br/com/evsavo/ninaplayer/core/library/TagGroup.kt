/*
 * Groups the ids of the tracks that share one tag value.
 */
package br.com.evsavo.ninaplayer.core.library

data class TagGroup(
    val value: String,
    val trackIds: List<TrackId>,
)
