/*
 * Enumerates the two linked-item modes, with no behavior attached here.
 */
package br.com.evsavo.ninaplayer.core.download

enum class LinkedItemMode {
    ADD_EXACT, USE_AS_REFERENCE
}
