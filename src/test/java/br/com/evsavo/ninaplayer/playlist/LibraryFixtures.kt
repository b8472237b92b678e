/*
 * Test fixtures that put playable tracks into the SQLite library. addTrack derives a track from
 * artist and title, writes a silent WAV with silentWav, and stores both through the repository's
 * scan-time upsert.
 */
package br.com.evsavo.ninaplayer.playlist

import android.content.Context
import android.net.Uri
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Adds a track to the library as the scan would, with a 12 s silent WAV file as its asset. */
internal fun addTrack(context: Context, artist: String, title: String, album: String? = null, genre: String? = null): Track {
    // The stable key sets the track id, the asset file name and so the asset id, so adding the
    // same artist and title twice reuses one id and overwrites one file.
    val identity = CanonicalTrackIdentity.fromMetadata(artist, title, null)
    val track = Track(LibraryIds.track(identity.stableKey), identity, artist, title, album = album, genre = genre)
    val file = silentWav(File(context.cacheDir, "track-${identity.stableKey.hashCode()}.wav"))
    val uri = Uri.fromFile(file).toString()
    // Returns the track the repository kept after the upsert, not the one built above.
    return SqliteMusicRepository(context)
        .upsertScannedTrack(ScannedTrackCandidate(track, TrackAsset(LibraryIds.asset(uri), track.id, uri, mimeType = "audio/wav")))
        .track
}

internal fun silentWav(file: File, seconds: Int = 12): File {
    val rate = 8_000
    // At 8 000 Hz, 16-bit mono, 12 s gives 8 000 × 2 × 12 = 192 000 data bytes; all zero, which is
    // silence.
    val bytes = rate * 2 * seconds
    // A standard 44-byte RIFF/WAVE header: the RIFF size counts everything after its first 8
    // bytes, then PCM format 1, one channel, the byte rate, a block align of 2 and 16 bits per
    // sample.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes)
    file.parentFile?.mkdirs()
    file.outputStream().use { it.write(header.array()); it.write(ByteArray(bytes)) }
    return file
}
