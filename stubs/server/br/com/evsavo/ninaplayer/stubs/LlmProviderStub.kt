// Stand-in for an LLM provider (the providers are outside servers that can't be had here): a small
// HTTP server on this machine's loopback that speaks the chat-completions protocol of the built-in
// `custom` provider (POST {base}/chat/completions, Bearer key, {model, messages}). The app reaches
// it through LlmSelection.baseUrlOverride. Each answer is computed from the request: the job is told
// by the system text, the local data is the JSON after "CONTEXTO DO NINAPLAYER" in the user text.
package br.com.evsavo.ninaplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class LlmProviderStub(private val apiKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** When set, every request is answered with this HTTP status (429, 500, ...). */
    @Volatile var forcedStatus: Int? = null

    /** When true, answers are cut off mid-JSON, as a broken connection or proxy would leave them. */
    @Volatile var brokenAnswer = false

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/chat/completions") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.reply(405, error("method not allowed"))
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return exchange.reply(401, error("invalid api key"))
        }
        forcedStatus?.let { return exchange.reply(it, error("status $it")) }
        val request = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }
            .getOrNull() ?: return exchange.reply(400, error("body is not JSON"))
        val model = request.optString("model").ifBlank { return exchange.reply(400, error("model is required")) }
        val messages = request.optJSONArray("messages") ?: return exchange.reply(400, error("messages is required"))
        val system = contentOf(messages, "system")
        val user = contentOf(messages, "user")
        val question = user.substringBefore(CONTEXT_MARK).trim()
        val context = user.substringAfter(CONTEXT_MARK, "").substringAfter('\n').trim()
            .takeIf { it.startsWith("{") }?.let(::JSONObject) ?: JSONObject()
        val answer = when {
            "{\"reply\":" in system -> companion(question, context)
            "\"operation\":\"CREATE" in system -> plan(question, context)
            "{\"tags\":[{\"facet\"" in system -> catalog(context)
            "repairDisposition" in system -> diagnostic(context)
            else -> "Recebi: $question"
        }
        val body = JSONObject()
            .put("id", "chatcmpl-${System.nanoTime()}")
            .put("object", "chat.completion")
            .put("model", model)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", answer))))
            .put("usage", JSONObject()
                .put("prompt_tokens", words(system) + words(user))
                .put("completion_tokens", words(answer))
                .put("total_tokens", words(system) + words(user) + words(answer)))
            .toString()
        exchange.reply(200, if (brokenAnswer) body.take(body.length / 2) else body)
    }

    /** A reply about the track playing; an action only where the question asks for one. */
    private fun companion(question: String, context: JSONObject): String {
        val playing = context.optJSONObject("nowPlaying") ?: JSONObject()
        val title = playing.optString("title")
        val artist = playing.optString("artist")
        val tracks = context.optJSONObject("library")?.optJSONArray("tracks") ?: JSONArray()
        val byArtist = (0 until tracks.length()).count { tracks.getJSONObject(it).optString("artist").equals(artist, true) }
        val asked = plain(question)
        val action = when {
            "apag" in asked || "delet" in asked -> "DELETE_CURRENT_TRACK"
            "nao e para esta playlist" in asked -> "REMOVE_CURRENT_FROM_PLAYLIST"
            "mais dess" in asked -> "FIND_MORE_BY_CURRENT_ARTIST"
            "depois" in asked -> "SAVE_CURRENT_FOR_LATER"
            else -> "NONE"
        }
        val reply = "Está tocando “$title”, de $artist" +
            playing.optString("album").takeIf { it.isNotBlank() && it != "null" }?.let { ", do álbum $it" }.orEmpty() +
            ". Você tem $byArtist faixa(s) de $artist na biblioteca."
        return JSONObject().put("reply", reply)
            .put("action", JSONObject().put("type", action).put("reason", if (action == "NONE") JSONObject.NULL else question))
            .toString()
    }

    /**
     * A CREATE (or, for a named playlist that the request asks to extend, an EXTEND): the linked
     * media whose URL the request names in any of its forms, as exact downloads; else the song
     * that the request names ("Artista - Título", or artist and title after "toca"), local when a
     * track matches it and external otherwise, or the local tracks of the library artist that it
     * names; else the local tracks that match its words. A playlist that is to keep
     * itself up to date is DYNAMIC, its rule including the tags of the tracks chosen.
     */
    private fun plan(question: String, context: JSONObject): String {
        val text = question.replace(URL, " ")
        val asked = plain(text)
        val words = asked.split(Regex("[^a-z0-9]+")).filter { it.length >= 4 && it !in STOPWORDS }
        val count = Regex("(\\d+) (musicas|faixas|cancoes)").find(asked)?.groupValues?.get(1)?.toInt()
        val playlists = context.optJSONArray("playlists") ?: JSONArray()
        val target = (0 until playlists.length()).map { playlists.getJSONObject(it) }
            .firstOrNull { asked.contains(plain(it.getString("name"))) && Regex("amplie|ampliar|continu|mais").containsMatchIn(asked) }
        val tracks = context.optJSONArray("tracks") ?: JSONArray()
        val local = (0 until tracks.length()).map { tracks.getJSONObject(it) }
        val chosen = JSONArray()
        val tags = linkedMapOf<String, JSONObject>()
        fun choose(artist: String, title: String, reason: String, track: JSONObject?, sourceUrl: String? = null) {
            chosen.put(JSONObject().put("artist", artist).put("title", title).put("reason", reason)
                .put("localTrackId", track?.getString("id") ?: JSONObject.NULL)
                .put("sourceUrl", sourceUrl ?: JSONObject.NULL).put("referenceMode", if (sourceUrl == null) JSONObject.NULL else "ADD_EXACT"))
            val trackTags = track?.optJSONArray("semanticTags") ?: JSONArray()
            (0 until trackTags.length()).map { trackTags.getJSONObject(it) }.filter { it.optDouble("confidence") >= MIN_CONFIDENCE }
                .forEach { tags.getOrPut("${it.getString("facet")}|${plain(it.getString("value"))}") { it } }
        }
        val linked = context.optJSONArray("linkedMedia") ?: JSONArray()
        val named = URL.findAll(question).map { mediaKey(it.value) }.toSet()
        for (item in (0 until linked.length()).map { linked.getJSONObject(it) }.filter { mediaKey(it.optString("url")) in named }) {
            val entries = item.optJSONArray("entries") ?: JSONArray()
            val media = if (entries.length() > 0) (0 until entries.length()).map { entries.getJSONObject(it) } else listOf(item)
            media.forEach { choose(field(it, "artist") ?: field(it, "uploader") ?: "YouTube", it.getString("title"), "o link que você mandou", null, it.getString("url")) }
        }
        val song = if (chosen.length() > 0) null else namedSong(text, local)
        if (song != null) {
            val (artist, title) = song
            val byArtist = local.filter { plain(it.optString("artist")) == plain(artist) }
            if (title == null) byArtist.forEach { choose(it.getString("artist"), it.getString("title"), "você pediu $artist", it) }
            else choose(artist, title, "você pediu essa", byArtist.firstOrNull { plain(it.optString("title")) == plain(title) })
        }
        if (chosen.length() == 0) for (track in local) {
            val trackTags = track.optJSONArray("semanticTags") ?: JSONArray()
            val haystack = plain(listOf("artist", "title", "album").joinToString(" ") { track.optString(it) } + " " +
                (0 until trackTags.length()).joinToString(" ") { trackTags.getJSONObject(it).optString("value") })
            val hit = words.firstOrNull { it in haystack } ?: continue
            if (target != null && target.getJSONArray("trackIds").toString().contains("\"${track.getString("id")}\"")) continue
            if (count != null && chosen.length() >= count) break
            choose(track.getString("artist"), track.getString("title"), "combina com “$hit”", track)
        }
        val dynamic = target == null && Regex("se atualiza|dinamica|sempre").containsMatchIn(asked)
        val name = Regex("[\"“]([^\"”]+)[\"”]").find(question)?.groupValues?.get(1)
            ?: text.split(' ').filter(String::isNotBlank).take(5).joinToString(" ")
        return JSONObject()
            .put("operation", if (target != null) "EXTEND" else "CREATE")
            .put("targetPlaylistId", target?.getString("id") ?: JSONObject.NULL)
            .put("displayName", target?.getString("name") ?: name)
            .put("playlistMode", when {
                dynamic -> "DYNAMIC"
                target != null || chosen.length() == 0 -> JSONObject.NULL
                else -> "STATIC"
            })
            .put("dynamicRule", if (!dynamic) JSONObject.NULL else JSONObject().put("targetTrackCount", count ?: 20)
                .put("allowWebFill", true).put("minOverallScore", 0.30).put("maxTracksPerArtist", 2).put("exclude", JSONArray())
                .put("include", JSONArray(tags.values.map { tag ->
                    JSONObject().put("facet", tag.getString("facet")).put("value", tag.getString("value"))
                        .put("minConfidence", MIN_CONFIDENCE).put("weight", 1.0).put("required", false)
                })))
            .put("tracks", chosen)
            .toString()
    }

    /**
     * The artist and title that the request names: "Artista - Título", or the words after "toca".
     * There the longest run of words that names an artist of the library gives that artist: with
     * the words after it as the title when the run leads, else with no title (all the artist's
     * local tracks). Where no library artist is named, the first word is the artist.
     */
    private fun namedSong(text: String, local: List<JSONObject>): Pair<String, String?>? {
        val played = PLAY.find(text)?.groupValues?.get(1)?.trim()
        val dashed = (played ?: text).split(" - ", " – ").map { it.trim(' ', '"', '“', '”', '.', '!', '?') }
        if (dashed.size == 2 && dashed.all(String::isNotBlank)) return dashed[0] to dashed[1]
        val words = played?.split(Regex("\\s+")) ?: return null
        val artists = local.map { plain(it.optString("artist")) }.toSet()
        val named = words.indices.flatMap { start -> (start + 1..words.size).map { start until it } }
            .filter { plain(words.slice(it).joinToString(" ")) in artists }.maxByOrNull { it.count() }
        return when {
            named == null -> if (words.size >= 2) words[0] to words.drop(1).joinToString(" ") else null
            named.first == 0 && named.last < words.lastIndex -> words.slice(named).joinToString(" ") to words.drop(named.last + 1).joinToString(" ")
            else -> words.slice(named).joinToString(" ") to null
        }
    }

    /** Tags, recording and work derived from the track's metadata. */
    private fun catalog(context: JSONObject): String {
        val meta = context.optJSONObject("metadata") ?: JSONObject()
        val title = meta.optString("title")
        val artist = meta.optString("artist")
        val year = meta.optInt("year").takeIf { it in 1900..2100 }
        val genre = meta.optString("existingGenre").takeIf { it.isNotBlank() && it != "null" }
        val tags = JSONArray()
        fun tag(facet: String, value: String, confidence: Double, evidence: String) =
            tags.put(JSONObject().put("facet", facet).put("value", value).put("confidence", confidence).put("evidence", evidence))
        genre?.let { tag("GENRE", it, 0.8, "gênero dos metadados") }
        year?.let { tag("ERA", "anos ${if (year >= 2000) year / 10 * 10 else year % 100 / 10 * 10}", 0.7, "ano $year dos metadados") }
        val genreText = plain(genre.orEmpty() + " " + meta.optString("album"))
        MOODS.firstOrNull { (keys, _) -> keys.any { it in genreText } }?.second?.let { (vibe, intensity, use) ->
            tag("VIBE", vibe, 0.7, "típico do gênero")
            tag("INTENSITY", intensity, 0.6, "típico do gênero")
            tag("CONTEXT", use, 0.5, "uso comum do gênero")
        }
        val version = plain("$title ${meta.optString("fileName")}")
        val kind = VERSIONS.firstOrNull { (keys, _) -> keys.any { it in version } }?.second ?: "STUDIO"
        val workTitle = title.substringBefore(" (").substringBefore(" - ").trim()
        return JSONObject()
            .put("tags", tags)
            .put("recording", JSONObject().put("kind", kind).put("relation", "ORIGINAL_RECORDING").put("performer", artist)
                .put("releaseYear", year ?: JSONObject.NULL).put("confidence", if (kind == "STUDIO") 0.5 else 0.8)
                .put("evidence", "título e nome do arquivo"))
            .put("work", if (workTitle.isBlank()) JSONObject.NULL else JSONObject().put("title", workTitle)
                .put("primaryCreator", artist).put("firstReleaseYear", year ?: JSONObject.NULL).put("confidence", 0.6))
            .put("suggestedPrompts", JSONArray().put("Mais músicas no clima de $artist"))
            .toString()
    }

    /** Restates the incident and leaves the app's repair decision as it is. */
    private fun diagnostic(context: JSONObject): String =
        "O componente ${context.optString("component")} falhou na etapa ${context.optString("stage")} " +
            "${context.optInt("occurrences")} vez(es): ${context.optString("normalizedError")}. " +
            "A classificação ${context.optString("classifierGuess")} e a decisão " +
            "${context.optString("repairDisposition")} do app continuam valendo; repetir a operação " +
            "mais tarde mostra se a falha é temporária."

    private fun contentOf(messages: JSONArray, role: String) = (0 until messages.length())
        .map { messages.getJSONObject(it) }.filter { it.optString("role") == role }
        .joinToString("\n") { it.optString("content") }

    private fun field(item: JSONObject, name: String) = item.optString(name).takeIf { it.isNotBlank() && it != "null" }

    /** What names a linked item in each of its URL forms: the video id (watch?v=, youtu.be/, /shorts/), else the playlist id, else the URL. */
    private fun mediaKey(url: String) = MEDIA_ID.find(url)?.groupValues?.get(1) ?: url

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message)).toString()

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        const val CONTEXT_MARK = "CONTEXTO DO NINAPLAYER"
        const val MIN_CONFIDENCE = 0.65
        val URL = Regex("https?://\\S+")
        val MEDIA_ID = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/|[?&]list=)([\\w-]+)")
        val PLAY = Regex("^\\s*(?:toca|toque|coloca|coloque|quero ouvir)\\s+(.+?)[.!?]*\\s*$", RegexOption.IGNORE_CASE)
        val STOPWORDS = setOf("crie", "criar", "playlist", "chamada", "musicas", "faixas", "cancoes", "para", "usando",
            "primeiro", "biblioteca", "local", "repetir", "amplie", "ampliar", "mais", "quero", "uma", "sobre", "minhas", "atualiza", "sozinha", "dinamica", "sempre")
        val MOODS = listOf(
            listOf("rock", "metal", "punk") to Triple("energética", "intensa", "treino"),
            listOf("samba", "pagode", "axe", "forro", "funk", "pop", "dance", "eletr") to Triple("alegre", "agitada", "festa"),
            listOf("bossa", "jazz", "mpb", "folk", "acust", "classic", "lofi") to Triple("tranquila", "suave", "relaxar"),
        )
        val VERSIONS = listOf(
            listOf("ao vivo", "live") to "LIVE",
            listOf("acustic", "acoustic", "unplugged") to "ACOUSTIC",
            listOf("remix") to "REMIX",
            listOf("remaster") to "REMASTER",
        )

        /** Lowercase, without accents, so "Músicas" matches "musicas". */
        fun plain(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
    }
}
