package br.com.evsavo.ninaplayer.diagnostics

import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends diagnostic bundles to the support server. Its address is a setting (the system property
 * [ENDPOINT_PROPERTY]); while none is set, every submission fails without a network call.
 */
class SupportDiagnosticsClient(
    private val endpoint: String? = System.getProperty(ENDPOINT_PROPERTY),
) {
    /** The payload is DiagnosticBundleExporter's bundle with the device info and privacy mode. */
    suspend fun sendRedactedReport(report: DiagnosticReport): SupportSubmissionResult {
        val bundle = JSONObject(DiagnosticBundleExporter.toJson(report.deviceInfo.appVersion, report.incidents))
            .put("player", report.deviceInfo.player)
            .put("privacyMode", report.privacyMode.name)
        return submit(bundle.toString())
    }

    suspend fun submit(payloadJson: String): SupportSubmissionResult = withContext(Dispatchers.IO) {
        val base = endpoint?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: return@withContext SupportSubmissionResult.Failed("support endpoint not configured")
        try {
            val connection = URL("$base/v1/reports").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(payloadJson.toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                if (status !in 200..299) {
                    SupportSubmissionResult.Failed("HTTP $status")
                } else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    SupportSubmissionResult.Accepted(JSONObject(body).getString("id"))
                }
            } finally {
                connection.disconnect()
            }
        } catch (error: Exception) {
            SupportSubmissionResult.Failed("${error.javaClass.simpleName}: ${error.message}")
        }
    }

    companion object {
        const val ENDPOINT_PROPERTY = "ninaplayer.support.url"
    }
}
