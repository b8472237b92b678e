/*
 * Names the two kinds of location a scan root can have.
 */
package br.com.evsavo.ninaplayer.core.library

enum class ScanRootKind {
    MEDIASTORE_AUDIO,
    SAF_TREE,
}
