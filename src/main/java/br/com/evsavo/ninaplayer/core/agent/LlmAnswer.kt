package br.com.evsavo.ninaplayer.core.agent

/**
 * Resposta de um provedor de modelo.
 *
 * `text` para a UI/chat, `citations` SEPARADAS do texto, `usage` opcional para
 * observabilidade e [providerId]/[model] para a UI rotular quem respondeu.
 */
data class LlmAnswer(
    val text: String,
    val providerId: String,
    val model: String,
    val citations: List<LlmCitation> = emptyList(),
    val searchedWeb: Boolean = false,
    val usage: LlmTokenUsage? = null,
)
