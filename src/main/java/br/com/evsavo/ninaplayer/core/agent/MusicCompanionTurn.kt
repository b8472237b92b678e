/*
 * Pairs a companion's reply text with its request id and an optional proposed action.
 */
package br.com.evsavo.ninaplayer.core.agent

data class MusicCompanionTurn(
    val requestId: String,
    val reply: String,
    val action: CompanionActionProposal? = null,
)
