/*
 * Turns a user's free-text playlist request into library changes and reports the result as a
 * PlaylistApplyResult. applyUserRequest tries two local resolvers first, one for edits and one for
 * music already on the device. Only when neither matches does it inspect any YouTube links in the
 * text and ask the planner for a JSON plan, retrying once if that plan is unusable. An accepted
 * plan is validated and checked against the inspected links, then saved, materialized if dynamic,
 * and extended with remote candidates and direct downloads. The other public methods maintain what
 * that flow leaves behind: dynamic playlists, deferred or removed candidates, and expired leases.
 */
package br.com.evsavo.ninaplayer.playlist

import android.content.Context
import br.com.evsavo.ninaplayer.agent.AgentCallResult
import br.com.evsavo.ninaplayer.agent.PlaylistPlanJsonCodec
import br.com.evsavo.ninaplayer.agent.PlaylistPlanningCoordinator
import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlan
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlanValidator
import br.com.evsavo.ninaplayer.core.agent.PlaylistUserIntentConstraints
import br.com.evsavo.ninaplayer.core.agent.ReferenceMode
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaCandidate
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaKind
import br.com.evsavo.ninaplayer.core.download.ResolverOperation
import br.com.evsavo.ninaplayer.core.download.ResolverRequest
import br.com.evsavo.ninaplayer.core.download.YouTubeUrlPolicy
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.Playlist
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidate
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateId
import br.com.evsavo.ninaplayer.core.library.PlaylistCandidateState
import br.com.evsavo.ninaplayer.core.library.PlaylistFillSummary
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.playlist.DynamicPlaylistMaterializer
import br.com.evsavo.ninaplayer.core.playlist.LocalLibraryRequestResolver
import br.com.evsavo.ninaplayer.core.playlist.LocalPlaylistEditRequestResolver
import br.com.evsavo.ninaplayer.core.playlist.PlaylistExecutionPlanner
import br.com.evsavo.ninaplayer.download.DownloadCoordinator
import br.com.evsavo.ninaplayer.download.DownloadEngineClient
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteCatalogRepository
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository
import br.com.evsavo.ninaplayer.library.SqlitePlaylistCandidateRepository
import java.net.URI
import java.util.UUID

/** Applies a user's playlist request to the library, using the planner when no local rule matches. */
class PlaylistIntelligenceCoordinator(
    context: Context,
    private val planner: PlaylistPlanningCoordinator,
    private val music: SqliteMusicRepository = SqliteMusicRepository(context),
    private val catalog: SqliteCatalogRepository = SqliteCatalogRepository(context),
    private val candidates: SqlitePlaylistCandidateRepository = SqlitePlaylistCandidateRepository(context),
) {
    /**
     * The application context is kept rather than the caller's context, so this coordinator and
     * its helpers do not hold on to a shorter-lived context.
     */
    private val app = context.applicationContext
    /**
     * Queues and cancels download jobs for exact links chosen by a plan.
     */
    private val downloads = DownloadCoordinator(app)
    /**
     * Used only to inspect user-supplied links before planning.
     */
    private val resolver = DownloadEngineClient(app)

    /**
     * Each rejection returns Failed with a Portuguese message. In the planner path nothing is
     * written before the save near the end, so those failures leave the library as it was.
     */
    suspend fun applyUserRequest(userText: String): PlaylistApplyResult {
        // This one snapshot drives resolving, validation and execution planning; later steps read
        // a fresh snapshot only after writes have happened.
        val before = music.snapshot()
        val intentConstraints = PlaylistUserIntentConstraints.from(userText)

        // Edits of an existing playlist are resolved locally, without the planner.
        LocalPlaylistEditRequestResolver.resolve(userText, before, intentConstraints)?.let { edit ->
            val target = before.playlists.firstOrNull { playlist ->
                playlist.name.equals(edit.targetPlaylistName, ignoreCase = true)
            } ?: return PlaylistApplyResult.Failed(
                "Não encontrei a playlist ${edit.targetPlaylistName}."
            )
            // An exact count is a hard minimum, for example 7 matching tracks for a request of 10
            // fails with "apenas 7" and writes nothing.
            if (edit.trackIds.size < edit.exactTrackCount) {
                return PlaylistApplyResult.Failed(
                    "Encontrei apenas ${edit.trackIds.size} músicas de ${edit.artistQuery} " +
                        "neste aparelho. Nada foi alterado.",
                )
            }
            // Membership is replaced first and the optional rename is applied on top, so
            // `playlist` always ends up holding the latest stored version.
            var playlist = music.applyPlaylistMutation(
                PlaylistMutation.ReplaceTracks(
                    target.id,
                    edit.trackIds,
                ),
            )
            edit.requestedName?.let { name ->
                playlist = music.applyPlaylistMutation(
                    PlaylistMutation.Refine(target.id, name, userText),
                )
            }
            LibraryChangeSignal.notify(app)
            // The edit only uses local tracks, so nothing is pending and the target is the count
            // the user asked for.
            return PlaylistApplyResult.Applied(
                playlist,
                PlaylistFillSummary(
                    playlist.id,
                    playableLocalCount = playlist.entries.size,
                    pendingRemoteCount = 0,
                    targetTrackCount = edit.exactTrackCount,
                    needsReviewCount = 0,
                ),
                PlaylistOperation.REPLACE_TRACKS,
            )
        }

        // A request for music already on the device is also resolved locally. An
        // impossible request is reported instead of falling back to the planner.
        LocalLibraryRequestResolver.resolve(userText, before)?.let { request ->
            if (request.trackIds.isEmpty()) {
                // Returning here keeps an empty local match from silently becoming a web search;
                // the message tells the user which phrasing asks for that.
                return PlaylistApplyResult.Failed(
                    "Não encontrei ${request.query} nas músicas deste aparelho. Se quiser buscar fora da " +
                        "biblioteca, peça “toca ${request.query}”.",
                )
            }
            // A case-insensitive name match means repeating the same request refines the existing
            // playlist instead of creating a duplicate.
            val existing = before.playlists.firstOrNull { playlist ->
                playlist.name.equals(request.displayName, ignoreCase = true)
            }
            val (operation, mutation) = if (existing == null) {
                PlaylistOperation.CREATE to PlaylistMutation.Create(
                    playlistId = LibraryIds.playlist(),
                    name = request.displayName,
                    prompt = userText,
                    trackIds = request.trackIds,
                    mode = PlaylistMode.STATIC,
                )
            } else {
                PlaylistOperation.REFINE to PlaylistMutation.Refine(
                    playlistId = existing.id,
                    name = request.displayName,
                    prompt = userText,
                    localTrackIds = request.trackIds,
                )
            }
            val playlist = music.applyPlaylistMutation(mutation)
            LibraryChangeSignal.notify(app)
            // The target equals the stored entry count, so a local-only result always reports
            // itself as complete.
            return PlaylistApplyResult.Applied(
                playlist,
                PlaylistFillSummary(
                    playlistId = playlist.id,
                    playableLocalCount = playlist.entries.size,
                    pendingRemoteCount = 0,
                    targetTrackCount = playlist.entries.size,
                    needsReviewCount = 0,
                ),
                operation,
            )
        }

        // Catalog profiles for every known track are passed to the planner, and nothing else reads
        // them in this path.
        val profiles = catalog.profiles(before.tracks.map(Track::id))
        // Allowed YouTube links in the request are inspected before planning.
        val suppliedUrls = extractYouTubeUrls(userText)
        // If at least one link inspects successfully, planning continues with only those bundles;
        // only a total failure stops here.
        val inspectedBundles = if (suppliedUrls.isEmpty()) emptyList() else inspectLinks(suppliedUrls)
        if (suppliedUrls.isNotEmpty() && inspectedBundles.isEmpty()) {
            return PlaylistApplyResult.Failed(
                "Não consegui ler esse link do YouTube agora. Sua biblioteca ficou intacta; pode tentar " +
                    "de novo quando a conexão estiver melhor.",
            )
        }

        // The snapshot, profiles and inspected bundles given here are reused unchanged for the
        // retry.
        val firstAttempt = planner.researchAndPlan(
            userText, before, profiles, inspectedBundles,
        )
        // A transport or agent failure ends the request with the planner's own user message, with
        // no retry.
        val firstJson = when (firstAttempt) {
            is AgentCallResult.Success -> firstAttempt.answer.text
            is AgentCallResult.Failure ->
                return PlaylistApplyResult.Failed(firstAttempt.failure.userMessagePtBr)
        }
        // A parse failure becomes null and triggers the retry below. `originalUserIntent` is
        // overwritten so the plan always carries the user's own words, not the model's copy.
        val parsedAttempt = runCatching {
            PlaylistPlanJsonCodec.parse(firstJson).copy(originalUserIntent = userText)
        }.getOrNull()
        // When parsing failed this list is empty, so the retry condition below must check the null
        // case separately.
        val intentFailures = parsedAttempt?.let(intentConstraints::planProblems).orEmpty()
        val plan = if (parsedAttempt == null || intentFailures.isNotEmpty()) {
            // A parsed but non-compliant plan gets its problems listed back to the model; an
            // unreadable answer gets a generic correction.
            val correction = parsedAttempt?.let {
                "A resposta anterior não respeitou o pedido: ${intentFailures.joinToString("; ")}."
            } ?: "A resposta anterior não pôde ser lida."
            // Only one retry is made, and it is the original text with the correction and a
            // JSON-only instruction appended.
            val retryAttempt = planner.researchAndPlan(
                userText + "\n\n" + correction +
                    " Responda novamente usando somente o objeto JSON completo solicitado, sem explicações " +
                    "nem blocos de código.",
                before,
                profiles,
                inspectedBundles,
            )
            // Any non-success result, unparsable answer or remaining intent problem in the retry
            // collapses into a single generic failure.
            retryAttempt.takeIf { it is AgentCallResult.Success }
                ?.let { (it as AgentCallResult.Success).answer.text }
                ?.let { runCatching { PlaylistPlanJsonCodec.parse(it) }.getOrNull() }
                ?.copy(originalUserIntent = userText)
                ?.takeIf { intentConstraints.planProblems(it).isEmpty() }
                ?: return PlaylistApplyResult.Failed(
                    "Não consegui organizar esse pedido agora. Tente dizer o artista, a música ou o clima " +
                        "que você quer ouvir.",
                )
        } else {
            parsedAttempt
        }
        // A user-provided name wins over any model wording.
        val requestedName = intentConstraints.requestedName
        // The plan is rewritten before validation so the validator sees the operation and name
        // that will actually be executed.
        val planWithName = plan.copy(
            operation = when {
                // A replace-membership request turns, for example, a REFINE or an ADD plan into
                // REPLACE_TRACKS, while a CREATE plan is left as CREATE.
                intentConstraints.replaceExistingMembership &&
                    plan.operation != PlaylistOperation.CREATE ->
                    PlaylistOperation.REPLACE_TRACKS
                else -> plan.operation
            },
            displayName = requestedName ?: plan.displayName,
        )

        val snapshot = before
        // Playlist and track ids in the plan are checked against the snapshot taken at the start.
        val problems = PlaylistPlanValidator.validate(
            planWithName,
            knownPlaylistIds = snapshot.playlists.mapTo(mutableSetOf(), Playlist::id),
            knownTrackIds = snapshot.tracks.mapTo(mutableSetOf(), Track::id),
        )
        if (problems.isNotEmpty()) {
            return PlaylistApplyResult.Failed(
                "Preciso ajustar esse plano: ${problems.joinToString("; ")}",
            )
        }

        // Every exact source must be one of the supplied or inspected links, and a
        // playlist link is never added as a single track.
        val inspectedItems = inspectedBundles.flatMap(::flattenMedia)
        // Nested entries count too, so the individual videos listed inside an inspected playlist
        // link are accepted as sources.
        val inspectedUrls = (inspectedItems.map(ResolvedMediaCandidate::webpageUrl) +
            suppliedUrls).toSet()
        // Actions with no sourceUrl pass this check; only a concrete URL outside the allowed set
        // is rejected.
        val invented = planWithName.tracks.firstOrNull { action ->
            action.sourceUrl != null && action.sourceUrl !in inspectedUrls
        }
        if (invented != null) {
            return PlaylistApplyResult.Failed(
                "A Nina encontrou uma origem diferente dos links que você passou. " +
                    "Preferi não baixar nada sem confirmar.",
            )
        }
        // An ADD_EXACT action is rejected if its URL was inspected as a PLAYLIST, or if its path
        // contains "/playlist" even without an inspection result.
        val misclassifiedPlaylist = planWithName.tracks.firstOrNull { action ->
            action.referenceMode == ReferenceMode.ADD_EXACT && action.sourceUrl?.let { url ->
                inspectedItems.firstOrNull { it.webpageUrl == url }?.kind ==
                    ResolvedMediaKind.PLAYLIST || isPlaylistUrl(url)
            } == true
        }
        if (misclassifiedPlaylist != null) {
            return PlaylistApplyResult.Failed(
                "Esse link representa uma playlist do YouTube. Vou tratar as músicas separadamente em vez " +
                    "de baixar a coleção como se fosse uma faixa única.",
            )
        }

        // Non-create operations use the plan's target id, and a null target throws here rather
        // than returning Failed.
        val playlistId = if (planWithName.operation == PlaylistOperation.CREATE) {
            LibraryIds.playlist()
        } else {
            requireNotNull(planWithName.targetPlaylistId)
        }
        // Exceptions from building the execution become a Failed result carrying the error
        // message.
        val execution = runCatching {
            PlaylistExecutionPlanner.build(planWithName, playlistId, before)
        }.getOrElse { error ->
            return PlaylistApplyResult.Failed(
                "Não consegui aplicar esse plano com segurança: ${error.message}",
            )
        }
        // A local-only request fails before any write if even one track would have to come from
        // outside the device.
        if (intentConstraints.localOnly && execution.remoteCandidates.isNotEmpty()) {
            return PlaylistApplyResult.Failed(
                "Não encontrei no aparelho todas as ${intentConstraints.exactTrackCount ?: "músicas"} " +
                    "pedidas. Nada foi baixado ou alterado.",
            )
        }

        // This is the first write in the planner path.
        var playlist = runCatching { music.applyPlaylistMutation(execution.mutation) }
            .getOrElse { error ->
                return PlaylistApplyResult.Failed("Não consegui salvar a playlist: ${error.message}")
            }
        // Apply the name the user asked for if the saved playlist differs.
        if (requestedName != null && playlist.name != requestedName) {
            playlist = music.applyPlaylistMutation(
                PlaylistMutation.Refine(playlist.id, requestedName, userText),
            )
        }
        // Materialization reads a fresh snapshot because the save above changed the library; a
        // null mutation keeps the saved playlist as it is.
        if (playlist.mode != PlaylistMode.STATIC && playlist.dynamicRule != null) {
            val materialized = music.snapshot()
            val materializedProfiles = catalog.profiles(materialized.tracks.map(Track::id))
            DynamicPlaylistMaterializer.materialize(playlist, materialized, materializedProfiles)
                ?.let { refresh ->
                    playlist = music.applyPlaylistMutation(refresh)
                }
        }

        // Dynamic playlists whose rule forbids web filling get no remote candidates.
        val canWebFill = playlist.mode == PlaylistMode.STATIC ||
            playlist.dynamicRule?.allowWebFill != false
        // The index in `remoteCandidates` becomes `desiredPosition`, so the execution's order sets
        // resolution priority.
        if (canWebFill) execution.remoteCandidates.forEachIndexed { order, action ->
            val now = System.currentTimeMillis()
            // Duration is left null, so identity comes from artist and title alone, and the same
            // song requested again maps to the same candidate id within this playlist.
            val canonical = CanonicalTrackIdentity.fromMetadata(
                artist = action.artist,
                title = action.title,
                durationSeconds = null,
            )
            // Static playlists start candidates as NEEDS_RESOLUTION; dynamic ones start DEFERRED
            // until activateDeferredCandidates promotes them.
            val candidate = candidates.upsert(
                PlaylistCandidate(
                    id = LibraryIds.playlistCandidate(playlist.id.value, canonical.stableKey),
                    playlistId = playlist.id,
                    artist = action.artist,
                    title = action.title,
                    reason = action.reason,
                    desiredPosition = order,
                    state = if (playlist.mode == PlaylistMode.STATIC) {
                        PlaylistCandidateState.NEEDS_RESOLUTION
                    } else {
                        PlaylistCandidateState.DEFERRED
                    },
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now,
                ),
            ).let { stored ->
                if (stored.state == PlaylistCandidateState.REMOVED) {
                    // A candidate the user removed earlier is brought back because it was asked
                    // for again; if reactivation returns null, the stored row is used as is.
                    candidates.reactivate(stored.id, now) ?: stored
                } else stored
            }
            // Only ADD_EXACT actions download their URL directly; other actions leave the source
            // to discovery.
            val exactUrl = action.sourceUrl.takeIf {
                action.referenceMode == ReferenceMode.ADD_EXACT
            }
            // Deferred candidates and those already queued or resolving skip direct enqueueing,
            // which prevents a second job for the same candidate.
            if (exactUrl != null && candidate.state in setOf(
                    PlaylistCandidateState.NEEDS_RESOLUTION,
                    PlaylistCandidateState.RETRY,
                )
            ) {
                // The preview is used only for its extractorId and is null when the URL was
                // supplied but not inspected.
                val preview = inspectedItems.firstOrNull { it.webpageUrl == exactUrl }
                runCatching {
                    // The job title is "artist - title", for example "Artist - Song".
                    downloads.enqueue(
                        exactUrl,
                        "${action.artist} - ${action.title}",
                        nowMillis = now,
                    )
                }.onSuccess { job ->
                    val linked = candidates.markDirectDownloadQueued(
                        candidate.id,
                        exactUrl,
                        preview?.extractorId,
                        job.id.value,
                        now,
                    )
                    // Release the job if the candidate could not be linked to it.
                    if (linked == null) downloads.cancel(job.id)
                }.onFailure { error ->
                    // Keep the exact link and retry queueing it later.
                    candidates.markDirectRetry(
                        candidate.id,
                        exactUrl,
                        preview?.extractorId,
                        now + DIRECT_ENQUEUE_RETRY_MS,
                        error = "Não consegui colocar o link exato na fila ainda: ${error.message}",
                        nowMillis = now,
                    )
                }
            }
        }
        // This list includes candidates left by earlier requests for the same playlist, so the
        // counts below cover the whole playlist.
        val currentCandidates = candidates.candidates(playlist.id)
        val afterSnapshot = music.snapshot()
        // An entry counts as playable only if its track has a stored asset in the fresh snapshot.
        val playableIds = afterSnapshot.assets.mapTo(mutableSetOf()) { it.trackId }
        val localReady = playlist.entries.count { it.trackId in playableIds }
        // Every candidate that is still waiting or in progress counts as pending, deferred ones
        // included.
        val queued = currentCandidates.count { candidate ->
            candidate.state in setOf(
                PlaylistCandidateState.DEFERRED,
                PlaylistCandidateState.NEEDS_RESOLUTION,
                PlaylistCandidateState.RESOLVING,
                PlaylistCandidateState.DOWNLOAD_QUEUED,
                PlaylistCandidateState.RETRY,
            )
        }
        val review = currentCandidates.count {
            it.state == PlaylistCandidateState.NEEDS_REVIEW
        }
        // Without a dynamic target the larger figure wins, for example 10 planned tracks against 6
        // entries + 3 queued + 1 review gives max(10, 10) = 10.
        val summary = PlaylistFillSummary(
            playlistId = playlist.id,
            playableLocalCount = localReady,
            pendingRemoteCount = queued,
            targetTrackCount = playlist.dynamicRule?.targetTrackCount
                ?: maxOf(planWithName.tracks.size, playlist.entries.size + queued + review),
            needsReviewCount = review,
        )
        // Wake discovery while any candidate of this playlist still needs resolving.
        if (currentCandidates.any {
                it.state in setOf(
                    PlaylistCandidateState.NEEDS_RESOLUTION,
                    PlaylistCandidateState.RETRY,
                )
            }
        ) {
            // A general wake-up; activateDeferredCandidates uses kickNow with a playlist id
            // instead.
            PlaylistDiscoveryScheduler.kick(app)
        }
        LibraryChangeSignal.notify(app)
        return PlaylistApplyResult.Applied(playlist, summary, planWithName.operation)
    }

    /**
     * Returns null for an unknown id and returns the playlist unchanged when it is static, has no
     * rule, or needs no change; only a real change notifies listeners.
     */
    fun refreshDynamic(playlistId: PlaylistId): Playlist? {
        val snapshot = music.snapshot()
        val playlist = snapshot.playlists.firstOrNull { it.id == playlistId } ?: return null
        if (playlist.mode == PlaylistMode.STATIC || playlist.dynamicRule == null) {
            return playlist
        }
        val profiles = catalog.profiles(snapshot.tracks.map(Track::id))
        val mutation = DynamicPlaylistMaterializer.materialize(
            playlist, snapshot, profiles,
        ) ?: return playlist
        val refreshed = music.applyPlaylistMutation(mutation)
        LibraryChangeSignal.notify(app)
        return refreshed
    }

    /**
     * Returns how many deferred candidates were activated. Discovery is also kicked when none were
     * activated but some are already pending.
     */
    fun activateDeferredCandidates(playlistId: PlaylistId): Int {
        val now = System.currentTimeMillis()
        val activated = candidates.activateDeferred(playlistId, now)
        val hasPending = candidates.candidates(playlistId).any {
            it.state in setOf(
                PlaylistCandidateState.NEEDS_RESOLUTION,
                PlaylistCandidateState.RESOLVING,
                PlaylistCandidateState.RETRY,
            )
        }
        if (activated > 0 || hasPending) {
            PlaylistDiscoveryScheduler.kickNow(app, playlistId)
            LibraryChangeSignal.notify(app)
        }
        return activated
    }

    /** Rematerializes every dynamic playlist and returns how many there are. */
    fun refreshAllDynamic(): Int {
        // Ids come from one snapshot, but each refreshDynamic call takes its own snapshot, so
        // every refresh sees the writes of the ones before it.
        val ids = music.snapshot().playlists
            .filter { it.mode != PlaylistMode.STATIC && it.dynamicRule != null }
            .map(Playlist::id)
        ids.forEach(::refreshDynamic)
        return ids.size
    }

    /**
     * Returns null for an unknown id. A failing job cancellation is ignored so the candidate is
     * removed anyway.
     */
    fun removeCandidate(id: PlaylistCandidateId): PlaylistCandidate? {
        val current = candidates.get(id) ?: return null
        current.downloadJobId?.let { jobId ->
            runCatching { downloads.cancel(DownloadJobId(jobId)) }
        }
        val removed = candidates.remove(id, System.currentTimeMillis())
        LibraryChangeSignal.notify(app)
        return removed
    }

    /** Releases expired leases and wakes discovery while candidates are pending. */
    fun recoverOutstanding(): Int {
        // Leases are released before counting, so candidates freed here are included in the
        // pending total.
        candidates.recoverExpiredLeases(System.currentTimeMillis())
        val pending = candidates.pendingResolutionCount()
        if (pending > 0) PlaylistDiscoveryScheduler.kick(app)
        return pending
    }

    private fun extractYouTubeUrls(text: String): List<String> =
        URL_REGEX.findAll(text)
            .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}') }
            .filter(YouTubeUrlPolicy::isAllowed)
            .distinct()
            .take(MAX_LINKS_PER_REQUEST)
            .toList()

    /**
     * Depth-first and root first, so a playlist bundle yields the playlist followed by each of its
     * entries and their own entries.
     */
    private fun flattenMedia(root: ResolvedMediaCandidate): List<ResolvedMediaCandidate> =
        listOf(root) + root.entries.flatMap(::flattenMedia)

    /**
     * Only the path is checked, so a "/playlist?list=..." URL is true while a "/watch" URL with a
     * list parameter is false; a URL that cannot be parsed is false.
     */
    private fun isPlaylistUrl(url: String): Boolean = runCatching {
        URI(url).path?.contains("/playlist") == true
    }.getOrDefault(false)

    /**
     * Links are inspected one after another, each under a fresh request id; only the first
     * candidate of a successful response is kept.
     */
    private suspend fun inspectLinks(urls: List<String>): List<ResolvedMediaCandidate> {
        val inspected = mutableListOf<ResolvedMediaCandidate>()
        // Links whose inspection fails are skipped.
        for (rawUrl in urls.take(MAX_LINKS_PER_REQUEST)) {
            val request = ResolverRequest(
                requestId = UUID.randomUUID().toString(),
                operation = ResolverOperation.INSPECT_URL,
                url = rawUrl,
            )
            val response = resolver.resolve(request)
            if (response.ok) response.candidates.firstOrNull()?.let(inspected::add)
        }
        return inspected
    }

    private companion object {
        // Delay before retrying a direct link that could not be queued.
        const val DIRECT_ENQUEUE_RETRY_MS: Long = 30_000
        /**
         * The cap is applied both when extracting and when inspecting.
         */
        const val MAX_LINKS_PER_REQUEST = 5
        /**
         * Parentheses and angle brackets end a match, so a link wrapped in "(...)" is captured
         * without them.
         */
        val URL_REGEX = Regex("https?://[^\\s<>()]+", RegexOption.IGNORE_CASE)
    }
}
