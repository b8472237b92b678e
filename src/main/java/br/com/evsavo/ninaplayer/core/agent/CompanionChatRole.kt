package br.com.evsavo.ninaplayer.core.agent

/**
 * Papel de uma mensagem no chat "Perguntar".
 */
enum class CompanionChatRole {
    /** Pergunta livre do usuário. */
    USER,

    /** Resposta do provedor. */
    ASSISTANT,

    /** Mensagem de sistema. */
    SYSTEM,
}
