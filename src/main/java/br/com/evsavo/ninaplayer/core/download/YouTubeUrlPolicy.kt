/*
 * Accepts a raw string only if, once trimmed, it parses as an http or https URI whose host is one
 * of five YouTube hostnames, matched exactly after lowercasing. Any rejected input, including a
 * parse failure, yields false rather than throwing.
 */
package br.com.evsavo.ninaplayer.core.download

import java.net.URI
import java.util.Locale

object YouTubeUrlPolicy {
    private val allowedHosts = setOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "music.youtube.com",
        "youtu.be",
    )

    private val forbiddenCharacters = charArrayOf('\n', '\r', '\u0000')

    fun isAllowed(raw: String): Boolean {
        val value = raw.trim()
        if (value.isBlank()) return false
        if (forbiddenCharacters.any { value.contains(it) }) return false
        // A leading dash fails here even when the rest would be a valid URL.
        if (value.startsWith("-")) return false

        // Malformed syntax throws URISyntaxException, which runCatching turns into null and so
        // false.
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https")) return false

        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host in allowedHosts
    }
}
