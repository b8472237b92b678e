/*
 * Request formats that a provider profile can declare through its protocol field.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class LlmProtocol {
    OPENAI_RESPONSES,
    OPENAI_CHAT,
    ANTHROPIC_MESSAGES,
    GEMINI_INTERACTIONS,
    MISTRAL_CONVERSATIONS,
}
