/*
 * Builds a resolver request whose constructor, and therefore copy as well, throws
 * IllegalArgumentException unless the fields required by its operation are valid.
 */
package br.com.evsavo.ninaplayer.core.download

import br.com.evsavo.ninaplayer.core.agent.PlaylistContentPreference

data class ResolverRequest(
    val requestId: String,
    val operation: ResolverOperation,
    val query: String? = null,
    val url: String? = null,
    val maxResults: Int = 10,
    val linkedItemMode: LinkedItemMode = LinkedItemMode.ADD_EXACT,
    val contentPreference: PlaylistContentPreference = PlaylistContentPreference.PREFER_INDIVIDUAL_TRACKS,
) {
    init {
        require(requestId.isNotBlank()) { "requestId is required" }
        // The range is inclusive, so 0 or 51 throws while the default 10 passes.
        require(maxResults in 1..50) { "maxResults must be between 1 and 50" }
        when (operation) {
            ResolverOperation.HEALTH -> Unit
            ResolverOperation.SEARCH_YOUTUBE -> require(!query.isNullOrBlank()) { "query is required for SEARCH_YOUTUBE" }
            // A null url becomes an empty string before the policy check, so a missing URL is
            // judged like a blank one.
            ResolverOperation.INSPECT_URL -> require(YouTubeUrlPolicy.isAllowed(url.orEmpty())) {
                "Only supported YouTube URLs may be inspected"
            }
        }
    }
}
