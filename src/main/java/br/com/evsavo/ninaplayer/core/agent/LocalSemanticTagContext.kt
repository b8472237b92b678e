/*
 * One catalog tag as plain strings, with facet holding the enum name and its confidence score.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LocalSemanticTagContext(
    val facet: String,
    val value: String,
    val confidence: Double,
)
