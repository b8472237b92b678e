/*
 * Carries a data channel over a plain TCP socket to a relay. connect starts a daemon thread that
 * opens the socket, sends a role and token line, waits for a READY line, marks the channel OPEN
 * and then reads frames until it closes. Each frame is a flag byte (nonzero means binary), a
 * four-byte big-endian length of at most MAX_FRAME_BYTES, then the payload, and send writes the
 * same format. State, socket and output are volatile fields shared by the reader thread and
 * callers, and dispose and the handshake's end synchronize on the instance. Incoming messages
 * reach the observer on the reader thread.
 */
package org.webrtc

import br.com.evsavo.ninaplayer.core.share.ShareEndpointSecurity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import kotlin.text.Charsets

class DataChannel {
  enum class State {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
  }

  class Init

  class Buffer(val data: ByteBuffer, val binary: Boolean)

  interface Observer {
    fun onBufferedAmountChange(previousAmount: Long)

    fun onMessage(buffer: Buffer)

    fun onStateChange()
  }

  @Volatile private var state: State = State.CONNECTING
  @Volatile private var socket: Socket? = null
  @Volatile private var output: DataOutputStream? = null
  @Volatile private var observer: Observer? = null
  private val outputLock = Any()

  fun state(): State = state

  /**
   * Always zero, because send writes and flushes each frame before returning.
   */
  fun bufferedAmount(): Long = 0L

  /**
   * Returns false before READY, when the channel is not OPEN, for oversized payloads, or if
   * writing throws. For example, a 10-byte binary payload goes out as byte 1, then length 10, then
   * the 10 bytes, which is 15 bytes in total.
   */
  fun send(buffer: Buffer): Boolean {
    val stream = output ?: return false
    if (state != State.OPEN) return false
    val source = buffer.data.slice()
    val payload = ByteArray(source.remaining()).also(source::get)
    if (payload.size > MAX_FRAME_BYTES) return false
    return runCatching {
      // Keeps the three writes of one frame from interleaving with a frame from another thread.
      synchronized(outputLock) {
        stream.writeByte(if (buffer.binary) 1 else 0)
        stream.writeInt(payload.size)
        stream.write(payload)
        stream.flush()
      }
    }.isSuccess
  }

  fun registerObserver(value: Observer) {
    observer = value
    // Fires at once if the channel is already open, so an observer registered late still sees the
    // state.
    if (state == State.OPEN) value.onStateChange()
  }

  fun unregisterObserver() {
    observer = null
  }

  fun dispose() {
    // Shares a lock with the handshake's end, so a channel disposed while connecting stays closed.
    synchronized(this) {
      state = State.CLOSING
      runCatching { socket?.close() }
      socket = null
      output = null
      state = State.CLOSED
    }
    observer?.onStateChange()
    observer = null
  }

  internal fun connect(
      relayUrl: String,
      role: String,
      token: String,
      onReady: () -> Unit,
      onFailure: () -> Unit,
      onClosed: () -> Unit = {},
  ) {
    Thread({
        try {
          val uri = URI(relayUrl)
          // Anything but the r15tcp scheme to ShareEndpointSecurity.emulatorHostAddress on a valid
          // port makes require throw, which leads to onFailure.
          require(
              uri.scheme == "r15tcp" &&
                  uri.host == ShareEndpointSecurity.emulatorHostAddress &&
                  uri.port in 1..65535)
          val connected = Socket().apply {
            tcpNoDelay = true
            connect(InetSocketAddress(uri.host, uri.port), 10_000)
            // This 30-second read timeout bounds the wait for READY.
            soTimeout = 30_000
          }
          socket = connected
          val input = DataInputStream(connected.getInputStream().buffered())
          val stream = DataOutputStream(connected.getOutputStream().buffered())
          stream.write(
              "$role $token\n".toByteArray(Charsets.US_ASCII),
          )
          stream.flush()
          require(readAsciiLine(input) == "READY")
          // Clears the read timeout so an idle open channel is not dropped.
          connected.soTimeout = 0
          // Output is published only after READY, so earlier sends return false. A channel
          // disposed meanwhile is not opened again; its socket is closed below.
          synchronized(this) {
            // If dispose already ran, this throws into the generic catch, and because the state is
            // CLOSED, onFailure is skipped.
            check(state == State.CONNECTING)
            output = stream
            state = State.OPEN
          }
          observer?.onStateChange()
          onReady()
          while (state == State.OPEN) {
            val binary = input.readUnsignedByte() != 0
            val size = input.readInt()
            // A negative or oversized length aborts the connection, and onFailure runs because the
            // state is still OPEN.
            require(size in 0..MAX_FRAME_BYTES)
            val payload = ByteArray(size).also(input::readFully)
            observer?.onMessage(Buffer(ByteBuffer.wrap(payload), binary))
          }
        } catch (_: EOFException) {
          // The peer closed the connection. Closed before READY, the connection failed.
          if (state == State.CONNECTING) onFailure()
        } catch (_: Throwable) {
          // Errors raised after dispose come from the closed socket and are not reported.
          if (state != State.CLOSING && state != State.CLOSED) onFailure()
        } finally {
          runCatching { socket?.close() }
          socket = null
          output = null
          // Only CLOSING skips this, so a channel that dispose has already moved to CLOSED still
          // gets onClosed.
          if (state != State.CLOSING) {
            state = State.CLOSED
            observer?.onStateChange()
            onClosed()
          }
        }
      },
      "r15-webrtc-fixture-${role}",
    ).apply {
      // Marked as a daemon so this thread does not keep the JVM alive.
      isDaemon = true
      start()
    }
  }

  private fun readAsciiLine(input: DataInputStream): String {
    val bytes = ArrayList<Byte>()
    while (true) {
      // The check runs before each read, so a line of up to 33 bytes is accepted and a longer one
      // fails the handshake.
      check(bytes.size <= 32) { "relay greeting too long" }
      val next = input.readUnsignedByte()
      // Only the newline is dropped, so a line such as "READY\r" does not match.
      if (next == '\n'.code.toByte().toInt()) break
      bytes.add(next.toByte())
    }
    return bytes.toByteArray().toString(Charsets.US_ASCII)
  }

  private companion object {
    /**
     * Bounds both incoming and outgoing payloads to 4 MiB.
     */
    const val MAX_FRAME_BYTES = 4 * 1024 * 1024
  }
}
