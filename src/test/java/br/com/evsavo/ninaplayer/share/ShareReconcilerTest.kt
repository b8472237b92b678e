/*
 * Checks how ShareReconciler matches a remote catalog against a local LibrarySnapshot. A remote
 * track maps to a local one when its file hash equals a local asset's hash, or when its canonical
 * identity matches a local track that has a file; otherwise it needs a transfer. For playlists the
 * reconciler keeps the remote order, drops ids missing from the catalog, and counts tracks already
 * local against missing ones.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.share.ShareAssetManifest
import br.com.evsavo.ninaplayer.core.share.ShareCatalogManifest
import br.com.evsavo.ninaplayer.core.share.SharePlaylistManifest
import br.com.evsavo.ninaplayer.core.share.ShareReconciler
import br.com.evsavo.ninaplayer.core.share.ShareTrackManifest
import org.junit.Assert.assertEquals
import org.junit.Test

class ShareReconcilerTest {
    private val withFile = track("Ana", "Sol", 180)
    private val withoutFile = track("Bia", "Mar", 200)
    /**
     * Only Sol has an asset, so Mar can match by identity but still has no file.
     */
    private val local = LibrarySnapshot(
        tracks = listOf(withFile, withoutFile),
        assets = listOf(TrackAsset(TrackAssetId("a1"), withFile.id, "file:///sol.mp3", sha256 = "AB".repeat(32))),
        playlists = emptyList(),
    )

    private fun track(artist: String, title: String, seconds: Int): Track {
        val identity = CanonicalTrackIdentity.fromMetadata(artist, title, seconds)
        // Local ids are "local-" plus the title, so they never equal the remote r-ids.
        return Track(TrackId("local-$title"), identity, artist, title, durationSeconds = seconds)
    }

    private fun remote(id: String, artist: String, title: String, seconds: Int, sha: String?) = ShareTrackManifest(
        id, CanonicalTrackIdentity.fromMetadata(artist, title, seconds).stableKey, artist, title,
        durationSeconds = seconds, asset = ShareAssetManifest("audio/mpeg", "$title.mp3", sha, 10L),
    )

    @Test
    fun tracksMatchByHashOrByIdentityWithAFile() {
        // The artist, title and length all differ, but the hash is the same. It is given in lower
        // case while the asset holds upper case, so the hash comparison ignores letter case.
        val sameBytes = ShareReconciler.reconcileTrack(local, remote("r1", "Outro", "Nome", 10, "ab".repeat(32)))
        assertEquals(withFile.id, sameBytes.localTrackId)
        assertEquals(false, sameBytes.needsTransfer)
        // A different hash and a duration one second longer still resolve to Sol through its
        // canonical identity.
        assertEquals(withFile.id, ShareReconciler.reconcileTrack(local, remote("r2", "Ana", "Sol", 181, "cd".repeat(32))).localTrackId)
        // Bia/Mar matches a local track by identity, but that track has no asset, so no local id
        // is given and a transfer is needed.
        val noFile = ShareReconciler.reconcileTrack(local, remote("r3", "Bia", "Mar", 200, null))
        assertEquals(null, noFile.localTrackId)
        assertEquals(true, noFile.needsTransfer)
    }

    @Test
    fun playlistKeepsRemoteOrderAndCountsWhatIsMissing() {
        val tracks = listOf(remote("r1", "Ana", "Sol", 180, null), remote("r3", "Bia", "Mar", 200, null), remote("r4", "Caio", "Rio", 90, null))
        // "gone" names no catalog track and is left out. r4 has no local match and r3 matches only
        // a track without a file, so 2 are missing. r1 resolves to Sol, so 1 is already local.
        val playlist = SharePlaylistManifest("p1", "Viagem", listOf("r4", "gone", "r1", "r3"))
        val result = ShareReconciler.reconcilePlaylist(local, playlist, ShareCatalogManifest(tracks, listOf(playlist)))
        assertEquals(listOf("r4", "r1", "r3"), result.resolutions.map { it.remoteTrack.remoteTrackId })
        assertEquals(2, result.missingCount)
        assertEquals(1, result.alreadyLocalCount)
        // Given only r3 and r4, both need files, and they come back in catalog order.
        assertEquals(listOf("r3", "r4"), ShareReconciler.missingTracks(local, tracks.drop(1)).map { it.remoteTrackId })
    }
}
