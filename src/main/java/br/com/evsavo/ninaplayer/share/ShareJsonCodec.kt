/*
 * Turns share catalogs and peer control messages into JSON text and back, using org.json. A
 * catalog has a tracks array of full track objects and a playlists array whose entries list track
 * ids in order. Every control message is built by control as an envelope holding a type string and
 * a body object; the other builders only fill that body. trackJson and track are the matching
 * encode and decode halves for one track, used by both the catalog and FILE_OFFER.
 */
package br.com.evsavo.ninaplayer.share

import br.com.evsavo.ninaplayer.core.share.ShareAssetManifest
import br.com.evsavo.ninaplayer.core.share.ShareCatalogManifest
import br.com.evsavo.ninaplayer.core.share.SharePlaylistManifest
import br.com.evsavo.ninaplayer.core.share.ShareTrackManifest
import br.com.evsavo.ninaplayer.core.share.ShareTransferDescriptor
import org.json.JSONArray
import org.json.JSONObject

object ShareJsonCodec {
    fun encodeCatalog(catalog: ShareCatalogManifest): String =
        JSONObject()
            .put("tracks", JSONArray().apply { catalog.tracks.forEach { put(trackJson(it)) } })
            .put(
                "playlists",
                JSONArray().apply {
                    // Playlists carry only remote track ids, not track objects, so the receiver
                    // must match them against the tracks array; the id order is kept as given.
                    catalog.playlists.forEach {
                        put(
                            JSONObject()
                                .put("id", it.remotePlaylistId)
                                .put("name", it.name)
                                .put("tracks", JSONArray(it.orderedRemoteTrackIds)),
                        )
                    }
                },
            ).toString()

    /**
     * Required keys are read with get calls, which throw JSONException when a key is missing or
     * has the wrong type, so one malformed track or playlist fails the whole decode instead of
     * dropping that entry.
     */
    fun decodeCatalog(raw: String): ShareCatalogManifest {
        val json = JSONObject(raw)
        val trackArray = json.getJSONArray("tracks")
        val tracks = List(trackArray.length()) { track(trackArray.getJSONObject(it)) }
        val playlistArray = json.getJSONArray("playlists")
        val playlists =
            List(playlistArray.length()) { index ->
                val playlist = playlistArray.getJSONObject(index)
                val ids = playlist.getJSONArray("tracks")
                SharePlaylistManifest(
                    remotePlaylistId = playlist.getString("id"),
                    name = playlist.getString("name"),
                    orderedRemoteTrackIds = List(ids.length()) { ids.getString(it) },
                )
            }
        return ShareCatalogManifest(tracks, playlists)
    }

    /**
     * The body defaults to an empty object, so the envelope always has both keys: a call with only
     * a type still gives a body of {}.
     */
    fun control(
        type: String,
        body: JSONObject = JSONObject(),
    ): String = JSONObject().put("type", type).put("body", body).toString()

    fun trackRequest(remoteTrackIds: List<String>): String =
        control("REQUEST_TRACKS", JSONObject().put("ids", JSONArray(remoteTrackIds)))

    fun fileOffer(
        track: ShareTrackManifest,
        transfer: ShareTransferDescriptor,
    ): String =
        control(
            "FILE_OFFER",
            JSONObject()
                .put("track", trackJson(track))
                .put("transferId", transfer.transferId)
                .put("displayName", transfer.displayName)
                .put("mimeType", transfer.mimeType)
                .put("sha256", transfer.sha256)
                .put("totalBytes", transfer.totalBytes)
                .put("resumeOffset", transfer.resumeOffset),
        )

    fun fileRequest(
        transferId: String,
        offset: Long,
    ): String =
        control(
            "FILE_REQUEST",
            JSONObject().put("transferId", transferId).put("offset", offset),
        )

    fun fileComplete(transferId: String): String =
        control("FILE_COMPLETE", JSONObject().put("transferId", transferId))

    /**
     * The message is cut to its first 300 characters, so a 450-character message sends only
     * characters 0 to 299; the code is sent whole.
     */
    fun error(
        code: String,
        message: String,
    ): String =
        control(
            "ERROR",
            JSONObject().put("code", code).put("message", message.take(300)),
        )

    /**
     * org.json's put removes the key when the value is null, so a track with no album, duration or
     * asset has none of those keys, and track reads their absence back as null.
     */
    fun trackJson(track: ShareTrackManifest): JSONObject =
        JSONObject()
            .put("id", track.remoteTrackId)
            .put("identityKey", track.identityKey)
            .put("artist", track.artist)
            .put("title", track.title)
            .put("album", track.album)
            .put("durationSeconds", track.durationSeconds)
            .apply {
                track.asset?.let { value ->
                    put(
                        "asset",
                        JSONObject()
                            .put("mimeType", value.mimeType)
                            .put("displayName", value.displayName)
                            .put("sha256", value.sha256)
                            .put("byteLength", value.byteLength),
                    )
                }
            }

    /**
     * Reverses trackJson: id, identityKey, artist and title are required and throw when missing,
     * while the other fields become null.
     */
    fun track(json: JSONObject): ShareTrackManifest {
        val asset = json.optJSONObject("asset")
        // optString returns the text "null" for an explicit JSON null and "" for a missing key, so
        // album rejects both, plus blank text; durationSeconds checks has and isNull first because
        // getInt throws on null.
        return ShareTrackManifest(
            remoteTrackId = json.getString("id"),
            identityKey = json.getString("identityKey"),
            artist = json.getString("artist"),
            title = json.getString("title"),
            album = json.optString("album").takeIf { it.isNotBlank() && it != "null" },
            durationSeconds = if (json.has("durationSeconds") && !json.isNull("durationSeconds")) json.getInt("durationSeconds") else null,
            asset =
                asset?.let {
                    // An asset object with no usable fields still gives a ShareAssetManifest whose
                    // fields are all null; only a missing or non-object asset gives a null asset.
                    ShareAssetManifest(
                        mimeType = it.optString("mimeType").takeIf(String::isNotBlank),
                        displayName = it.optString("displayName").takeIf(String::isNotBlank),
                        sha256 = it.optString("sha256").takeIf(String::isNotBlank),
                        byteLength = if (it.has("byteLength") && !it.isNull("byteLength")) it.getLong("byteLength") else null,
                    )
                },
        )
    }
}
