/*
 * Exception carrying an LlmFailure, using its Portuguese user message as text.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.LlmFailure

class ProviderCallException(
    val failure: LlmFailure,
) : Exception(failure.userMessagePtBr)
