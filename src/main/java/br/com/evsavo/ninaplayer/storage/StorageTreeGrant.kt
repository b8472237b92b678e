/*
 * Keeps only the read and write bits from a picker result's flags, then asks the content resolver
 * to hold that tree access across restarts.
 */
package br.com.evsavo.ninaplayer.storage

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

object StorageTreeGrant {
    fun persist(contentResolver: ContentResolver, uri: Uri, resultFlags: Int) {
        val flags = resultFlags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        contentResolver.takePersistableUriPermission(uri, flags)
    }
}
