/*
 * Packs a file chunk into a binary frame and unpacks it again. Encoding writes a big-endian header
 * of magic, version, the transfer UUID as two longs and the offset, then the payload. Decoding
 * checks size, magic, version and offset in that order and rejects a bad frame with
 * IllegalArgumentException.
 */
package br.com.evsavo.ninaplayer.core.share

import java.nio.ByteBuffer
import java.util.UUID

object ShareBinaryFrameCodec {
    private const val MAGIC = 0x4E505346
    private const val VERSION: Byte = 1
    /**
     * 4 magic + 1 version + 16 UUID + 8 offset = 29 bytes.
     */
    private const val HEADER = 4 + 1 + 16 + 8
    private const val MAX_PAYLOAD_BYTES = 32 * 1024

    fun encode(chunk: ShareFileChunk): ByteArray {
        require(chunk.offset >= 0)
        require(chunk.payload.size <= MAX_PAYLOAD_BYTES)
        // Throws IllegalArgumentException if the transfer id is not a UUID string.
        val uuid = UUID.fromString(chunk.transferId.value)
        return ByteBuffer.allocate(HEADER + chunk.payload.size)
            .putInt(MAGIC)
            .put(VERSION)
            .putLong(uuid.mostSignificantBits)
            .putLong(uuid.leastSignificantBits)
            .putLong(chunk.offset)
            .put(chunk.payload)
            .array()
    }

    fun decode(frame: ByteArray): ShareFileChunk {
        // Accepts 29 to 32797 bytes; a header-only frame decodes to an empty payload.
        require(frame.size in HEADER..HEADER + MAX_PAYLOAD_BYTES) { "Invalid share file frame size" }
        val buffer = ByteBuffer.wrap(frame)
        require(buffer.int == MAGIC) { "Invalid share file frame magic" }
        require(buffer.get() == VERSION) { "Unsupported share file frame version" }
        val transferId = UUID(buffer.long, buffer.long).toString()
        val offset = buffer.long
        require(offset >= 0)
        val payload = ByteArray(buffer.remaining())
        buffer.get(payload)
        return ShareFileChunk(
            transferId = ShareTransferId(transferId),
            offset = offset,
            payload = payload,
        )
    }
}
