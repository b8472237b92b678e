/*
 * Sends a change notification on this fixed internal URI, which observers can watch for catalog
 * changes.
 */
package br.com.evsavo.ninaplayer.library

import android.content.Context
import android.net.Uri

object CatalogChangeSignal {
    val URI: Uri = Uri.parse("content://br.com.evsavo.ninaplayer.internal/catalog-changed")

    fun notify(context: Context) {
        context.contentResolver.notifyChange(URI, null)
    }
}
