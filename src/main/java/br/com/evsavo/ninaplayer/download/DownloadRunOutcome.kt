/*
 * Carries the result of one engine run and round-trips it through a JSON string.
 */
package br.com.evsavo.ninaplayer.download

import org.json.JSONObject

data class DownloadRunOutcome(
    val completed: Boolean,
    val shouldReschedule: Boolean,
    val status: String,
    val userMessage: String? = null,
) {
    fun toJson(): String = JSONObject()
        .put("completed", completed)
        .put("shouldReschedule", shouldReschedule)
        .put("status", status)
        .put("userMessage", userMessage)
        .toString()

    companion object {
        fun fromJson(raw: String): DownloadRunOutcome {
            val json = JSONObject(raw)
            return DownloadRunOutcome(
                completed = json.optBoolean("completed", false),
                shouldReschedule = json.optBoolean("shouldReschedule", false),
                status = json.optString("status", "unknown"),
                userMessage = if (json.isNull("userMessage")) null else json.optString("userMessage"),
            )
        }
    }
}
