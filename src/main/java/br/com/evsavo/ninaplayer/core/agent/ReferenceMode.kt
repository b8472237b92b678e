/*
 * Paired with a planned track's sourceUrl, and the validator requires both together.
 */
package br.com.evsavo.ninaplayer.core.agent

enum class ReferenceMode { ADD_EXACT, USE_AS_REFERENCE }
