/*
 * Pairs a question with its intent and now-playing context; history defaults to empty and web
 * research is on by default.
 */
package br.com.evsavo.ninaplayer.core.agent

data class MusicCompanionRequest(
  val question: String,
  val intent: CompanionIntent,
  val nowPlaying: NowPlayingContext,
  val allowWebResearch: Boolean = true,
  val history: List<CompanionChatMessage> = emptyList(),
)
