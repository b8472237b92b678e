package br.com.evsavo.ninaplayer.core.agent

/**
 * Uma mensagem do histórico do chat do "Perguntar".
 *
 * @property providerId O provedor que gerou esta resposta (`null` para mensagens do usuário).
 * @property model      Modelo usado (`null` para mensagens do usuário).
 */
data class CompanionChatMessage(
    val role: CompanionChatRole,
    val text: String,
    val providerId: String? = null,
    val model: String? = null,
    val usage: LlmTokenUsage? = null,
)
