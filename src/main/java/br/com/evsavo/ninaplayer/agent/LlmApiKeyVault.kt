package br.com.evsavo.ninaplayer.agent

import android.content.Context
import java.io.File

/**
 * Provider keys, one private file each in the app's no-backup folder: never in preferences, never
 * in a backup or device transfer, and never logged.
 */
class LlmApiKeyVault(context: Context) {
    private val dir = File(context.applicationContext.noBackupFilesDir, "llm-keys")

    fun get(providerId: String): String? =
        file(providerId).takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }

    fun has(providerId: String): Boolean = get(providerId) != null

    fun put(providerId: String, key: String) {
        dir.mkdirs()
        file(providerId).writeText(key.trim())
    }

    private fun file(providerId: String) = File(dir, providerId)
}
