/*
 * Lists four engine roles, one per policy in DefaultEnginePolicies.
 */
package br.com.evsavo.ninaplayer.core.engine

enum class EngineKind {
    AGENT,
    DOWNLOAD,
    TRANSCODE,
    PLAYER,
}
