/*
 * Categories into which a failed language-model call can be sorted.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class LlmFailureKind {
    AUTH,
    RATE_LIMIT,
    TEMPORARY_NETWORK,
    PROVIDER,
    BAD_RESPONSE,
    CONFIGURATION,
}
