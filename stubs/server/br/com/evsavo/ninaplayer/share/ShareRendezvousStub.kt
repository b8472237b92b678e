/*
 * Stand-in for the share rendezvous server (a web service that can't be had here). It keeps
 * sessions, joins and signals in memory and serves the protocol that ShareRendezvousClient speaks
 * over HTTPS on loopback, with a certificate made for the run by the JDK's keytool. The run trusts
 * that certificate through trustRunCertificate.
 */
package br.com.evsavo.ninaplayer.share

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ShareRendezvousStub(port: Int = 0, keyStore: File = makeCertificate()) : AutoCloseable {
    private class Session(
        val ticket: String,
        val hostPublicKey: String,
        val expiresAt: Long,
        val alias: String?,
        var guestPublicKey: String? = null,
        var guestAlias: String? = null,
        val signals: MutableList<JSONObject> = ArrayList(),
    )

    private val sessions = HashMap<String, Session>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext(keyStore, server = true))
        server.executor = Executors.newCachedThreadPool { Thread(it, "share-rendezvous-stub").apply { isDaemon = true } }
        server.createContext("/v1/sessions/") { exchange ->
            val (status, body) = runCatching { synchronized(sessions) { handle(exchange) } }
                .getOrElse { 400 to JSONObject().put("error", it.message) }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange): Pair<Int, JSONObject> {
        val parts = exchange.requestURI.path.removePrefix("/v1/sessions/").split('/')
        val id = parts[0]
        val ticket = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val body = exchange.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val method = exchange.requestMethod
        if (parts.size == 1 && method == "PUT") {
            if (ticket.isNullOrBlank() || sessions[id]?.let { it.ticket != ticket } == true) return 403 to JSONObject()
            sessions[id] = Session(ticket, body.getString("hostPublicKey"), body.getLong("expiresAt"), body.optString("alias").ifBlank { null })
            return 200 to JSONObject()
        }
        val session = sessions[id] ?: return 404 to JSONObject()
        if (session.ticket != ticket) return 403 to JSONObject()
        if (System.currentTimeMillis() / 1000L >= session.expiresAt) return 410 to JSONObject()
        return when ("$method ${parts.getOrNull(1).orEmpty()}") {
            "DELETE " -> { sessions.remove(id); 200 to JSONObject() }
            "POST join" -> {
                if (session.guestPublicKey != null) return 409 to JSONObject()
                session.guestPublicKey = body.getString("guestPublicKey")
                session.guestAlias = body.optString("alias").ifBlank { null }
                200 to JSONObject().put("hostAlias", session.alias)
            }
            "GET join" -> 200 to JSONObject().put("joined", session.guestPublicKey != null)
                .put("guestPublicKey", session.guestPublicKey).put("alias", session.guestAlias)
            "POST signals" -> { session.signals += body; 200 to JSONObject() }
            "GET signals" -> {
                val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                val after = query["after"]?.toLong() ?: -1L
                val found = session.signals.filter { it.getString("recipient") == query["recipient"] && it.getLong("sequence") > after }
                    .sortedBy { it.getLong("sequence") }
                200 to JSONObject().put("signals", JSONArray(found.map { JSONObject().put("sequence", it.getLong("sequence")).put("payload", it.getString("payload")) }))
            }
            else -> 404 to JSONObject()
        }
    }

    override fun close() = server.stop(0)

    companion object {
        const val PASSWORD = "ninaplayer-run"

        /** A PKCS12 key store with a fresh self-signed certificate for 127.0.0.1. */
        fun makeCertificate(): File {
            val file = File.createTempFile("share-rendezvous", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "rendezvous", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return file
        }

        /** Makes this process's HTTPS connections trust the run's certificate. */
        fun trustRunCertificate(keyStore: File) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(keyStore, server = false).socketFactory)
        }

        private fun sslContext(file: File, server: Boolean): SSLContext {
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            return SSLContext.getInstance("TLS").apply {
                if (server) init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }.keyManagers, null, null)
                else init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
            }
        }

        @JvmStatic fun main(args: Array<String>) {
            val keyStore = makeCertificate()
            val stub = ShareRendezvousStub(args.firstOrNull()?.toInt() ?: 0, keyStore)
            println("${stub.url} ${keyStore.path}")
            Thread.currentThread().join()
        }
    }
}
