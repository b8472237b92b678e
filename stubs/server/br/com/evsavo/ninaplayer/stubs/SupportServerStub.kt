// Stand-in for the support server that receives diagnostic reports (an outside server that can't be
// had here): a small HTTP server on this machine's loopback. POST {base}/v1/reports takes a
// diagnostic bundle (schema "ninaplayer-diagnostic-bundle/v1"), keeps it in memory and answers
// {"id": ...}; anything else is refused. The app reaches it through SupportDiagnosticsClient's
// endpoint setting (the system property ninaplayer.support.url).
package br.com.evsavo.ninaplayer.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import org.json.JSONObject

class SupportServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The reports received, in order. */
    val reports: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/reports") { exchange ->
            exchange.let {
                val report = runCatching { JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
                val (status, body) = when {
                    it.requestMethod != "POST" -> 405 to JSONObject().put("error", "method not allowed")
                    report?.optString("schema") != "ninaplayer-diagnostic-bundle/v1" || report.optJSONArray("incidents") == null ->
                        400 to JSONObject().put("error", "not a diagnostic bundle")
                    else -> {
                        reports += report
                        201 to JSONObject().put("id", "rep_" + UUID.randomUUID())
                    }
                }
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
                it.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
