/*
 * Sends a JSON POST over HttpURLConnection and returns the status code with the raw response text,
 * using configurable connect and read timeouts in milliseconds.
 */
package br.com.evsavo.ninaplayer.agent

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class HttpJsonClient(
  private val connectTimeoutMs: Int = 20_000,
  private val readTimeoutMs: Int = 120_000
) {
  fun post(url: String, headers: Map<String, String>, body: JSONObject): HttpJsonResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.connectTimeout = connectTimeoutMs
    connection.readTimeout = readTimeoutMs
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept", "application/json")
    // Caller headers are applied after the defaults, so they can override Content-Type or Accept.
    headers.forEach(connection::setRequestProperty)
    try {
      connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      val status = connection.responseCode
      // Non-2xx bodies are read from errorStream; if that is null, the body becomes an empty
      // string.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val text = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
      return HttpJsonResponse(status, text)
    } finally {
      // The connection is disconnected even when writing or reading throws, and the exception
      // still reaches the caller.
      connection.disconnect()
    }
  }
}
