/*
 * Six engine states; the enum itself enforces no transition rules between them.
 */
package br.com.evsavo.ninaplayer.core.engine

enum class EngineState {
    STOPPED,
    STARTING,
    READY,
    BUSY,
    STOPPING,
    FAILED,
}
