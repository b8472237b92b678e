/*
 * Two publish destination kinds: the default MediaStore location or an SAF tree.
 */
package br.com.evsavo.ninaplayer.core.transcode

enum class PublishDestinationKind { MEDIASTORE_DEFAULT, SAF_TREE }
