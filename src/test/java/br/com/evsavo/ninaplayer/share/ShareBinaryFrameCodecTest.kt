/*
 * Checks that ShareBinaryFrameCodec turns a ShareFileChunk into a byte frame and back without
 * loss. It also checks that each direction throws IllegalArgumentException on bad input: a damaged
 * frame when decoding, and an oversized payload or a transfer id that is not a UUID when encoding.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareBinaryFrameCodec
import br.com.evsavo.ninaplayer.core.share.ShareFileChunk
import br.com.evsavo.ninaplayer.core.share.ShareTransferId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ShareBinaryFrameCodecTest {
    /**
     * The id is a well-formed UUID string, which encode requires, as the last assertion below
     * shows.
     */
    private val id = ShareTransferId("0f8fad5b-d9cb-469f-a165-70867728950e")

    @Test
    fun chunkRoundTripsThroughItsFrame() {
        // 32 KiB is the largest payload encode accepts, since 32 * 1024 + 1 bytes is refused
        // below. toByte makes the values cycle through 0..255, so a shifted or reordered byte
        // breaks the array comparison.
        val payload = ByteArray(32 * 1024) { it.toByte() }
        val decoded = ShareBinaryFrameCodec.decode(ShareBinaryFrameCodec.encode(ShareFileChunk(id, 65_536L, payload)))
        assertEquals(id, decoded.transferId)
        assertEquals(65_536L, decoded.offset)
        assertArrayEquals(payload, decoded.payload)
    }

    @Test
    fun malformedFramesAndChunksAreRefused() {
        val frame = ShareBinaryFrameCodec.encode(ShareFileChunk(id, 0L, byteArrayOf(1, 2, 3)))
        // Each bad frame starts from a fresh copy of the intact one: it is either cut to 28 bytes,
        // has its first byte zeroed, or has its fifth byte set to 2.
        for (bad in listOf(frame.copyOf(28), frame.copyOf().also { it[0] = 0 }, frame.copyOf().also { it[4] = 2 })) {
            assertThrows(IllegalArgumentException::class.java) { ShareBinaryFrameCodec.decode(bad) }
        }
        assertThrows(IllegalArgumentException::class.java) { ShareBinaryFrameCodec.encode(ShareFileChunk(id, 0L, ByteArray(32 * 1024 + 1))) }
        assertThrows(IllegalArgumentException::class.java) { ShareBinaryFrameCodec.encode(ShareFileChunk(ShareTransferId("not-a-uuid"), 0L, ByteArray(1))) }
    }
}
