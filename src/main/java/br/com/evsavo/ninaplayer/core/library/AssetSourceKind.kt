/*
 * Lists the kinds of origin a library asset can come from.
 */
package br.com.evsavo.ninaplayer.core.library

enum class AssetSourceKind {
    MEDIASTORE,
    SAF_TREE,
    NINAPLAYER_DOWNLOAD,
    SHARED_PEER,
    IMPORTED
}
