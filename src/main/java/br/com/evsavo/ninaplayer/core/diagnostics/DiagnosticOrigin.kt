/*
 * Enumerates who produced a diagnostic conclusion: local classifier, LLM or user.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

enum class DiagnosticOrigin { LOCAL_CLASSIFIER, LLM_INTERPRETATION, USER }
