/*
 * Pairs a candidate with its match score, which lies between 0 and 1.
 */
package br.com.evsavo.ninaplayer.core.playlist

import br.com.evsavo.ninaplayer.core.download.ResolvedMediaCandidate

data class RemoteResolutionChoice(
    val candidate: ResolvedMediaCandidate,
    val score: Double
)
