/*
 * Calls an HTTP rendezvous service for the session named in one invite, so every path contains
 * invite.sessionId and every call sends invite.rendezvousTicket as a bearer token. The host
 * registers its public key, a guest joins with its own key, and the host polls until the join
 * appears; both sides then post and poll sequenced signals, and close deletes the session. Every
 * call goes through request, which sends JSON, throws on a non-2xx status and returns the parsed
 * reply.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareInvite
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class ShareRendezvousClient(
    private val invite: ShareInvite,
) {
    fun registerHost(alias: String?) {
        request(
            method = "PUT",
            path = "/v1/sessions/${invite.sessionId}",
            body =
                JSONObject()
                    .put("hostPublicKey", invite.hostEphemeralPublicKey)
                    .put("expiresAt", invite.expiresAtEpochSeconds)
                    .put("alias", alias),
        )
    }

    fun join(
        guestPublicKey: String,
        alias: String?,
    ): JSONObject =
        request(
            method = "POST",
            path = "/v1/sessions/${invite.sessionId}/join",
            body =
                JSONObject()
                    .put("guestPublicKey", guestPublicKey)
                    .put("alias", alias),
        )

    /**
     * Returns null until the reply has joined set to true; a blank or missing alias becomes null.
     */
    fun pollJoin(): RendezvousJoin? {
        val result = request("GET", "/v1/sessions/${invite.sessionId}/join")
        if (!result.optBoolean("joined", false)) return null
        return RendezvousJoin(
            guestPublicKey = result.getString("guestPublicKey"),
            alias = result.optString("alias").takeIf(String::isNotBlank),
        )
    }

    fun sendSignal(
        sender: String,
        recipient: String,
        sequence: Long,
        payloadBase64Url: String,
    ) {
        request(
            method = "POST",
            path = "/v1/sessions/${invite.sessionId}/signals",
            body =
                JSONObject()
                    .put("sender", sender)
                    .put("recipient", recipient)
                    .put("sequence", sequence)
                    .put("payload", payloadBase64Url),
        )
    }

    /**
     * Asks for the recipient's signals after afterSequence; a reply with no signals array gives an
     * empty list, not an error.
     */
    fun pollSignals(
        recipient: String,
        afterSequence: Long,
    ): List<RendezvousSignal> {
        val result =
            request(
                "GET",
                "/v1/sessions/${invite.sessionId}/signals?recipient=$recipient&after=$afterSequence",
            )
        val array = result.optJSONArray("signals") ?: JSONArray()
        return List(array.length()) { index ->
            val value = array.getJSONObject(index)
            RendezvousSignal(value.getLong("sequence"), value.getString("payload"))
        }
    }

    /**
     * runCatching swallows any failure, so close never throws, even when the network call fails.
     */
    fun close() {
        runCatching { request("DELETE", "/v1/sessions/${invite.sessionId}") }
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
    ): JSONObject {
        val connection =
            (URL(invite.rendezvousBaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 12_000
                setRequestProperty("Authorization", "Bearer ${invite.rendezvousTicket}")
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Writing the body opens the connection, so all request properties must be set
                    // before this step.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
        val status = connection.responseCode
        // Error bodies come from errorStream, which can be null, so orEmpty turns that case into
        // "".
        val raw =
            (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText).orEmpty()
        if (status !in 200..299) {
            throw IllegalStateException("rendezvous-http-$status: ${raw.take(200)}")
        }
        // An empty 2xx body comes back as an empty object instead of failing to parse.
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }
}
