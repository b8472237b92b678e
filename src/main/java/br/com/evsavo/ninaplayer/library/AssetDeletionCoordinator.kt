/*
 * Deletes a batch of library assets from their storage sources. On Android 11 and newer, any
 * MediaStore asset makes the whole call return a system confirmation request. After the user
 * confirms, the caller calls deleteAfterMediaStoreConfirmation to remove the remaining assets.
 */
package br.com.evsavo.ninaplayer.library

import android.app.PendingIntent
import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.TrackAsset

class AssetDeletionCoordinator(
    private val resolver: ContentResolver,
) {
    sealed interface Action {
        data class Deleted(val count: Int) : Action
        data class NeedsSystemConfirmation(val request: PendingIntent) : Action
        data class Failed(val message: String) : Action
    }

    fun delete(assets: List<TrackAsset>): Action {
        // An empty list succeeds at once with a count of zero.
        if (assets.isEmpty()) return Action.Deleted(0)
        val mediaStoreUris = assets
            .filter { it.source == AssetSourceKind.MEDIASTORE }
            .map { Uri.parse(it.uri) }
        // For example, two MediaStore assets and one tree document give a request for the two
        // MediaStore items. Confirming then deletes the last item, giving Deleted(1).
        if (mediaStoreUris.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Action.NeedsSystemConfirmation(
                MediaStore.createDeleteRequest(resolver, mediaStoreUris),
            )
        }

        return try {
            // Counts only deletions that reported success. Below Android 11, MediaStore URIs also
            // use the resolver path.
            val deleted = assets.count { asset ->
                val uri = Uri.parse(asset.uri)
                when (asset.source) {
                    AssetSourceKind.SAF_TREE ->
                        DocumentsContract.deleteDocument(resolver, uri)
                    else -> resolver.delete(uri, null, null) > 0
                }
            }
            Action.Deleted(deleted)
        } catch (error: Exception) {
            Action.Failed(error.message ?: error.javaClass.simpleName)
        }
    }

    fun deleteAfterMediaStoreConfirmation(assets: List<TrackAsset>): Action =
        delete(assets.filterNot { it.source == AssetSourceKind.MEDIASTORE })
}
