package br.com.evsavo.ninaplayer.core.agent

/**
 * Falha ESPERADA de uma chamada a modelo de IA (rede, chave inválida, limite, provedor
 * em repouso…). A UI mostra [userMessagePtBr] e o usuário decide.
 *
 * @property retryable     Vale tentar de novo depois.
 * @property httpStatus    Código HTTP cru quando houver (diagnóstico).
 */
data class LlmFailure(
    val kind: LlmFailureKind,
    val userMessagePtBr: String,
    val retryable: Boolean,
    val httpStatus: Int? = null,
)
