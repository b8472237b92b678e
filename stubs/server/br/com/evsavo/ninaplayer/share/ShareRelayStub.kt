/*
 * Stand-in for the relay that org.webrtc.DataChannel dials (a TURN-like server that can't be had
 * here). Each connection greets with "<role> <token>\n"; the two connections of one token both get
 * "READY\n" and then each other's bytes, until either side closes.
 */
package br.com.evsavo.ninaplayer.share

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class ShareRelayStub(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val waiting = HashMap<String, Socket>()
    val url: String get() = "r15tcp://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true, name = "share-relay-stub") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { pair(socket) }
            }
        }
    }

    private fun pair(socket: Socket) {
        val greeting = runCatching { readLine(socket.getInputStream()) }.getOrNull()
        val token = greeting?.split(' ')?.getOrNull(1)
        if (token.isNullOrBlank()) return socket.close()
        val other = synchronized(waiting) { waiting.remove(token) ?: null.also { waiting[token] = socket } } ?: return
        for (side in listOf(socket, other)) side.getOutputStream().apply { write("READY\n".toByteArray()); flush() }
        thread(isDaemon = true) { pipe(socket, other) }
        pipe(other, socket)
    }

    private fun pipe(from: Socket, to: Socket) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream(), 8192) }
        runCatching { from.close() }
        runCatching { to.close() }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val next = input.read()
            if (next < 0 || next == '\n'.code) return line.toString()
            line.append(next.toChar())
            if (line.length > 200) error("greeting too long")
        }
    }

    override fun close() = server.close()

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val relay = ShareRelayStub(args.firstOrNull()?.toInt() ?: 0)
            println(relay.url)
            Thread.currentThread().join()
        }
    }
}
