/*
 * Redacts bearer tokens, common API key shapes, secret query values, cookie headers and private
 * storage paths from error text by regex, then drops blank lines and caps the length.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

/** Conservative redactor for error text. It may miss unknown secrets. */
object FailureSanitizer {
    private val bearer = Regex("(?i)bearer\\s+[a-z0-9._~+\\-/=]{8,}")
    private val commonKey = Regex("(?i)(sk-[a-z0-9_-]{8,}|sk-or-[a-z0-9_-]{8,}|AIza[a-z0-9_-]{12,})")
    /**
     * Group 1 keeps the separator and parameter name, so only the value is replaced.
     */
    private val querySecret = Regex("(?i)([?&](?:key|token|signature|sig|auth|api_key|apikey)=)[^&\\s]+")
    private val privatePath = Regex("(?:(?:/data/user/\\d+|/data/data|/storage/emulated/\\d+|/home/[^/\\s]+|[A-Za-z]:\\\\Users\\\\[^\\\\\\s]+)[^\\s]*)")
    private val cookie = Regex("(?i)(cookie|set-cookie)\\s*:\\s*[^\\r\\n]+")

    fun sanitize(raw: String, maxChars: Int = 8_000): String {
        // NUL chars become spaces and, with the default 8000, at most 16000 chars reach the
        // regexes; the result is then cut to 8000.
        val withoutControlBursts = raw.replace('\u0000', ' ').take(maxChars * 2)
        return withoutControlBursts
            .replace(bearer, "Bearer <redacted>")
            .replace(commonKey, "<api-key-redacted>")
            .replace(querySecret) { "${it.groupValues[1]}<redacted>" }
            .replace(cookie) { "${it.groupValues[1]}: <redacted>" }
            .replace(privatePath, "<private-path>")
            .lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            // Keep at most the first 80 non-blank lines.
            .take(80)
            .joinToString("\n")
            .take(maxChars)
    }
}
