/*
 * Serializes a local music context into one JSON object holding a tracks array, a playlists array
 * and the target playlist id. Each list keeps its original order.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.LocalMusicContext
import org.json.JSONArray
import org.json.JSONObject

/** The local library as the prompts show it to the model, which copies track and playlist ids from it. */
fun localContextJson(context: LocalMusicContext): JSONObject = JSONObject()
    .put("tracks", JSONArray().apply {
        // Each track carries its semantic tags as facet, value and confidence objects. org.json
        // drops any key whose value is null, so a null field is left out rather than written as
        // null.
        context.tracks.forEach { track ->
            put(
                JSONObject()
                    .put("id", track.id)
                    .put("artist", track.artist)
                    .put("title", track.title)
                    .put("album", track.album)
                    .put("durationSeconds", track.durationSeconds)
                    .put("semanticTags", JSONArray().apply {
                        track.semanticTags.forEach { tag ->
                            put(JSONObject().put("facet", tag.facet).put("value", tag.value).put("confidence", tag.confidence))
                        }
                    })
                    .put("recordingKind", track.recordingKind),
            )
        }
    })
    .put("playlists", JSONArray().apply {
        context.playlists.forEach { playlist ->
            put(
                JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("trackIds", JSONArray(playlist.trackIds))
                    .put("originalPrompt", playlist.originalPrompt),
            )
        }
    })
    .put("targetPlaylistId", context.targetPlaylistId)
