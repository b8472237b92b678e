/*
 * Builds prefixed string identifiers from name-based UUIDs, so the same input always gives the
 * same id. Playlist ids are the one exception and are random.
 */
package br.com.evsavo.ninaplayer.library

import br.com.evsavo.ninaplayer.core.catalog.MusicalWorkId
import br.com.evsavo.ninaplayer.core.catalog.RecordingId
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateId
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackId
import java.nio.charset.StandardCharsets
import java.util.UUID

object LibraryIds {
    fun track(identityKey: String): TrackId = TrackId("trk_" + uuid(identityKey))

    fun asset(uri: String): TrackAssetId = TrackAssetId("ast_" + uuid(uri))

    fun playlist(): PlaylistId = PlaylistId("pl_" + UUID.randomUUID())

    /**
     * The two parts are joined with "|", so "pl_x" and "song" are hashed as "pl_x|song".
     */
    fun playlistCandidate(playlistId: String, identityHint: String): PlaylistCandidateId =
        PlaylistCandidateId("pc_" + uuid("$playlistId|$identityHint"))

    fun work(canonicalKey: String): MusicalWorkId =
        MusicalWorkId("wrk_" + uuid(canonicalKey))

    fun recording(trackId: String): RecordingId =
        RecordingId("rec_" + uuid(trackId))

    /**
     * Hashes the UTF-8 bytes, so the result does not depend on the platform's default charset.
     */
    private fun uuid(value: String): String =
        UUID.nameUUIDFromBytes(value.toByteArray(StandardCharsets.UTF_8)).toString()
}
