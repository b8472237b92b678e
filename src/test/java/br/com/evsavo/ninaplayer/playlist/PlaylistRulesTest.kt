/*
 * Plain JVM unit tests of the core playlist rules, with no Android host: plan validation, the
 * execution planner, the two local request resolvers, the remote candidate matcher and the
 * semantic tag matcher. Every case is built from in-memory LibrarySnapshot values made by the
 * helpers, where a track counts as playable only when it has an asset. Expected problem lists,
 * track lists and scores are compared exactly, so the order and wording of results are part of
 * what is tested.
 */
package br.com.evsavo.ninaplayer.playlist

import br.com.evsavo.ninaplayer.core.agent.PlannedTrack
import br.com.evsavo.ninaplayer.core.agent.PlaylistOperation
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlan
import br.com.evsavo.ninaplayer.core.agent.PlaylistPlanValidator
import br.com.evsavo.ninaplayer.core.agent.PlaylistUserIntentConstraints
import br.com.evsavo.ninaplayer.core.agent.ReferenceMode
import br.com.evsavo.ninaplayer.core.catalog.CatalogFacet
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackProfile
import br.com.evsavo.ninaplayer.core.catalog.CatalogTrackState
import br.com.evsavo.ninaplayer.core.catalog.SemanticMusicTag
import br.com.evsavo.ninaplayer.core.catalog.TagProvenance
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaCandidate
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.DynamicPlaylistRule
import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import br.com.evsavo.ninaplayer.core.library.PlaylistId
import br.com.evsavo.ninaplayer.core.library.PlaylistMode
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.PlaylistTagCriterion
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.library.TrackAssetId
import br.com.evsavo.ninaplayer.core.library.TrackId
import br.com.evsavo.ninaplayer.core.playlist.LocalLibraryRequestResolver
import br.com.evsavo.ninaplayer.core.playlist.LocalPlaylistEditRequestResolver
import br.com.evsavo.ninaplayer.core.playlist.PlaylistExecutionPlanner
import br.com.evsavo.ninaplayer.core.playlist.RemoteCandidateMatcher
import br.com.evsavo.ninaplayer.core.playlist.SemanticCatalogMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistRulesTest {
    /**
     * Identity comes from artist and title only, so two helper tracks with the same names share a
     * canonical identity.
     */
    private fun track(id: String, artist: String, title: String, album: String? = null) =
        Track(TrackId(id), CanonicalTrackIdentity.fromMetadata(artist, title, null), artist, title, album = album)

    /**
     * Gives each track one file asset unless its id is listed in unplayable; the snapshot has no
     * playlists.
     */
    private fun library(vararg tracks: Track, unplayable: Set<String> = emptySet()) = LibrarySnapshot(
        tracks = tracks.toList(),
        assets = tracks.filter { it.id.value !in unplayable }
            .map { TrackAsset(TrackAssetId("a-${it.id.value}"), it.id, "file:///${it.id.value}.mp3") },
        playlists = emptyList(),
    )

    /**
     * Defaults make a valid STATIC CREATE of a playlist named "Mix" with no target and no rule;
     * each test overrides only what it checks.
     */
    private fun plan(
        vararg tracks: PlannedTrack,
        operation: PlaylistOperation = PlaylistOperation.CREATE,
        target: PlaylistId? = null,
        name: String = "Mix",
        mode: PlaylistMode? = PlaylistMode.STATIC,
        rule: DynamicPlaylistRule? = null,
    ) = PlaylistPlan(operation, target, name, tracks.toList(), mode, rule)

    @Test
    fun validatorCollectsEveryPlanProblem() {
        // A single-track STATIC CREATE is the smallest plan that passes.
        assertEquals(emptyList<String>(), PlaylistPlanValidator.validate(plan(PlannedTrack("Queen", "Bicycle"))))
        // EXTEND against an unknown id, a blank name and DYNAMIC without a rule give three
        // problems, all reported in one list instead of stopping at the first.
        val broken = PlaylistPlanValidator.validate(
            plan(operation = PlaylistOperation.EXTEND, target = PlaylistId("gone"), name = " ", mode = PlaylistMode.DYNAMIC),
            knownPlaylistIds = setOf(PlaylistId("pl")),
        )
        assertEquals(
            listOf("displayName is blank", "targetPlaylistId does not exist locally", "DYNAMIC requires dynamicRule"),
            broken,
        )
        // CREATE aimed at a known playlist, STATIC carrying a rule and a STATIC CREATE with no
        // tracks are all reported together.
        assertEquals(
            listOf("CREATE must not target an existing playlist", "STATIC must not carry dynamicRule", "STATIC CREATE needs at least one track"),
            PlaylistPlanValidator.validate(plan(target = PlaylistId("pl"), rule = DynamicPlaylistRule())),
        )
    }

    @Test
    fun validatorChecksEachPlannedTrack() {
        // Only t1 is a known track id, so the id in track[3] fails the check.
        val problems = PlaylistPlanValidator.validate(
            plan(
                PlannedTrack(" Queen ", "Bicycle"),
                PlannedTrack("queen", "bicycle"),
                PlannedTrack("", "Sem artista"),
                PlannedTrack("A", "B", localTrackId = TrackId("nope")),
                PlannedTrack("C", "D", sourceUrl = "https://evil.example/watch?v=1", referenceMode = ReferenceMode.ADD_EXACT),
                PlannedTrack("E", "F", sourceUrl = "https://www.youtube.com/watch?v=abc"),
                PlannedTrack("G", "H", referenceMode = ReferenceMode.USE_AS_REFERENCE),
            ),
            knownTrackIds = setOf(TrackId("t1")),
        )
        // The first two tracks collapse to queen|bicycle once trimmed and lowercased, and that
        // duplicate is reported before the per-index problems; indexes count from zero.
        assertEquals(
            listOf(
                "duplicate planned tracks: queen|bicycle",
                "track[2] needs artist and title",
                "track[3] references unknown localTrackId",
                "track[4] sourceUrl is not an allowed YouTube URL",
                "track[5] sourceUrl requires referenceMode",
                "track[6] referenceMode requires sourceUrl",
            ),
            problems,
        )
    }

    @Test
    fun executionPlannerSplitsLocalTracksFromRemoteCandidates() {
        // t3 has no asset, so it cannot be picked either by id or by name.
        val snapshot = library(track("t1", "Queen", "Bicycle"), track("t2", "Björk", "Jóga"), track("t3", "Nobody", "Silent"), unplayable = setOf("t3"))
        // Mode null on a CREATE ends as STATIC in the mutation; t1 is kept by id despite its wrong
        // names, and "bjork"/"joga!" reaches t2 by name.
        val execution = PlaylistExecutionPlanner.build(
            plan(
                PlannedTrack("x", "y", localTrackId = TrackId("t1")),
                PlannedTrack("bjork", "joga!"),
                PlannedTrack("Nobody", "Silent", localTrackId = TrackId("t3")),
                PlannedTrack("nobody", "silent"),
                mode = null,
            ),
            PlaylistId("new"),
            snapshot,
        )
        // Ids count only with a file; names match without accents, case or punctuation.
        assertEquals(
            PlaylistMutation.Create(PlaylistId("new"), "Mix", null, listOf(TrackId("t1"), TrackId("t2")), PlaylistMode.STATIC, null),
            execution.mutation,
        )
        // The two entries for Nobody – Silent yield a single remote candidate, carrying the first
        // entry's spelling.
        assertEquals(listOf("Nobody"), execution.remoteCandidates.map { it.artist })
        assertFalse(execution.materializeDynamicAfterMutation)

        val removal = PlaylistExecutionPlanner.build(
            plan(PlannedTrack("Missing", "Song"), operation = PlaylistOperation.REMOVE_TRACKS, target = PlaylistId("pl")),
            PlaylistId("unused"),
            snapshot,
        )
        // A removal never asks for remote tracks, even when the named track is missing.
        assertEquals(emptyList<PlannedTrack>(), removal.remoteCandidates)
        val refine = PlaylistExecutionPlanner.build(
            plan(operation = PlaylistOperation.REFINE, target = PlaylistId("pl"), name = "", mode = PlaylistMode.HYBRID, rule = DynamicPlaylistRule()),
            PlaylistId("unused"),
            snapshot,
        )
        // The blank name becomes null, so the refine leaves the name unchanged while setting the
        // mode and rule.
        assertEquals(PlaylistMutation.Refine(PlaylistId("pl"), null, null, PlaylistMode.HYBRID, DynamicPlaylistRule(), null), refine.mutation)
        // A HYBRID plan with a rule asks for the dynamic part to be filled in after the mutation,
        // unlike the STATIC create above.
        assertTrue(refine.materializeDynamicAfterMutation)
        // EXTEND with no target playlist is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            PlaylistExecutionPlanner.build(plan(operation = PlaylistOperation.EXTEND), PlaylistId("unused"), snapshot)
        }
    }

    @Test
    fun localEditResolverPicksTheArtistsPlayableTracksInAlbumOrder() {
        // Album order is A Voz, Alfa, Djavan, Luz; Alfa's track has no file, so two tracks give t2
        // then t1.
        val snapshot = library(
            track("t1", "Djavan", "Oceano", album = "Djavan"),
            track("t2", "Djavan", "Flor de Lis", album = "A Voz"),
            track("t3", "Djavan", "Sina", album = "Luz"),
            track("t4", "Djavan", "Lilás", album = "Alfa"),
            track("t5", "Gal", "Vapor", album = "Fa-tal"),
            unplayable = setOf("t4"),
        )
        val text = "Na playlist Domingo renomeie para Djavan total e coloque 2 músicas do Djavan que já estão no aparelho"
        val edit = requireNotNull(LocalPlaylistEditRequestResolver.resolve(text, snapshot, PlaylistUserIntentConstraints.from(text)))
        assertEquals("Domingo", edit.targetPlaylistName)
        assertEquals("Djavan total", edit.requestedName)
        assertEquals("Djavan", edit.artistQuery)
        assertEquals(listOf(TrackId("t2"), TrackId("t1")), edit.trackIds)

        val tooMany = "Na playlist Domingo coloque 9 músicas do Djavan que já estão no aparelho"
        // Asking for nine returns the three playable Djavan tracks, t1, t2 and t3, leaving the
        // shortfall to the caller.
        assertEquals(3, LocalPlaylistEditRequestResolver.resolve(tooMany, snapshot, PlaylistUserIntentConstraints.from(tooMany))?.trackIds?.size)
        // Without a local-only wording the planner decides.
        val open = "Na playlist Domingo coloque 2 músicas do Djavan"
        assertNull(LocalPlaylistEditRequestResolver.resolve(open, snapshot, PlaylistUserIntentConstraints.from(open)))
    }

    @Test
    fun localLibraryResolverMatchesPlayableTracksArtistFirst() {
        // t2 matches only by title and t3 has no file, so the expected order is t1 by artist, then
        // t2.
        val snapshot = library(
            track("t1", "Queen", "Bicycle Race"),
            track("t2", "Vários", "Queen of Hearts"),
            track("t3", "Queen", "Lost"),
            track("t4", "Abba", "Dancing"),
            unplayable = setOf("t3"),
        )
        val request = requireNotNull(LocalLibraryRequestResolver.resolve("toca Queen", snapshot))
        assertEquals("Queen no aparelho", request.displayName)
        assertEquals(listOf(TrackId("t1"), TrackId("t2")), request.trackIds)
        // A play request builds a playlist and is not inventory only.
        assertFalse(request.inventoryOnly)
        // A play request with no local match goes on to the planner; a search reports the miss.
        assertNull(LocalLibraryRequestResolver.resolve("toca Zeppelin", snapshot))
        val search = requireNotNull(LocalLibraryRequestResolver.resolve("procura Zeppelin", snapshot))
        // A search with no match returns a result that reports the empty inventory instead of
        // null.
        assertTrue(search.inventoryOnly && search.trackIds.isEmpty())
        // A mood request names nothing in the library, so it returns null.
        assertNull(LocalLibraryRequestResolver.resolve("crie uma playlist animada", snapshot))
    }

    @Test
    fun remoteMatcherPrefersTheStudioSongAndRefusesWeakOrNonSongResults() {
        // Each result gets its id and watch URL from the key; the duration defaults to 210 s.
        fun result(url: String, title: String, uploader: String? = null, seconds: Int? = 210) =
            ResolvedMediaCandidate("id-$url", "https://www.youtube.com/watch?v=$url", title, uploader = uploader, durationSeconds = seconds)
        // Against a live take, another uploader's cover and a 2 600 s full album, the Topic
        // channel's remaster is expected to win.
        val choice = RemoteCandidateMatcher.choose(
            "Queen",
            "Bohemian Rhapsody",
            listOf(
                result("live", "Queen - Bohemian Rhapsody (Live)"),
                result("cover", "Bohemian Rhapsody cover", uploader = "Someone"),
                result("topic", "Bohemian Rhapsody (Remastered 2011)", uploader = "Queen - Topic"),
                result("album", "Queen - A Night at the Opera (Full Album)", seconds = 2600),
            ),
        )
        assertEquals("https://www.youtube.com/watch?v=topic", choice?.candidate?.webpageUrl)
        // Equal scores fall back to the smaller URL.
        assertEquals(
            "https://www.youtube.com/watch?v=a",
            RemoteCandidateMatcher.choose("Queen", "Innuendo", listOf(result("b", "Queen - Innuendo"), result("a", "Queen - Innuendo")))?.candidate?.webpageUrl,
        )
        // A result sharing neither artist nor title is refused.
        assertNull(RemoteCandidateMatcher.choose("Queen", "Innuendo", listOf(result("x", "Other band - Another song"))))
        // A matching title is still refused when it reads as a podcast interview.
        assertNull(RemoteCandidateMatcher.choose("Queen", "Innuendo", listOf(result("p", "Queen - Innuendo podcast interview"))))
        // A term inside another word ("radio" in Radiohead) is no stream.
        assertEquals("Radiohead - Creep", RemoteCandidateMatcher.choose("Radiohead", "Creep", listOf(result("r", "Radiohead - Creep")))?.candidate?.title)
    }

    @Test
    fun semanticMatcherRanksByWeightedTagsWithinTheRuleLimits() {
        // Artist A has three tracks, one more than the rule's per-artist limit allows.
        val tracks = listOf(
            track("t1", "A", "Calma 1"), track("t2", "A", "Calma 2"), track("t3", "A", "Calma 3"),
            track("t4", "B", "Meio"), track("t5", "C", "Agitada"), track("t6", "D", "Sem arquivo"),
        )
        fun tags(vararg pairs: Pair<String, Double>) = pairs.map { (value, confidence) ->
            SemanticMusicTag(CatalogFacet.VIBE, value, confidence, TagProvenance.MODEL_KNOWLEDGE)
        }
        // t4's "Calmo" is capitalised and weaker; it still counts below, so tag values match
        // regardless of case.
        val profiles = mapOf(
            "t1" to tags("calmo" to 0.9, "noite" to 0.9),
            "t2" to tags("calmo" to 0.9, "noite" to 0.8),
            "t3" to tags("calmo" to 0.9),
            "t4" to tags("Calmo" to 0.7),
            "t5" to tags("calmo" to 0.9, "agitado" to 0.9),
            "t6" to tags("calmo" to 0.9, "noite" to 0.9),
        ).map { (id, list) -> TrackId(id) to CatalogTrackProfile(TrackId(id), CatalogTrackState.MODEL_ENRICHED, list) }.toMap()
        // Weights are 2 for calmo and, by default, 1 for noite, so scores are divided by 3; tracks
        // must carry calmo, must not carry agitado, and score at least 0.45.
        val rule = DynamicPlaylistRule(
            targetTrackCount = 3,
            include = listOf(
                PlaylistTagCriterion(CatalogFacet.VIBE, "calmo", required = true, weight = 2.0),
                PlaylistTagCriterion(CatalogFacet.VIBE, "noite"),
            ),
            exclude = listOf(PlaylistTagCriterion(CatalogFacet.VIBE, "agitado")),
            maxTracksPerArtist = 2,
            minOverallScore = 0.45,
        )
        // By that formula t1 scores (1.8 + 0.9) / 3 = 0.9, t2 (1.8 + 0.8) / 3 ≈ 0.867, t3 1.8 / 3
        // = 0.6 but loses out to A's limit, and t4 1.4 / 3 ≈ 0.467, just above 0.45.
        val ranked = SemanticCatalogMatcher.rank(library(*tracks.toTypedArray(), unplayable = setOf("t6")), profiles, rule)
        // t5 is excluded, t6 has no file, A gives at most two tracks and t4 passes the minimum score.
        assertEquals(listOf("t1", "t2", "t4"), ranked.map { it.track.id.value })
        assertEquals(1.0 * (2 * 0.7) / 3, ranked.last().score, 1e-9)
        // With every track playable and t1 excluded, the top two are t6 at 0.9 and t2 at about
        // 0.867; the limit of 2 cuts the rest.
        assertEquals(
            listOf("t6", "t2"),
            SemanticCatalogMatcher.rank(library(*tracks.toTypedArray()), profiles, rule, excludedTrackIds = setOf(TrackId("t1")), limit = 2)
                .map { it.track.id.value },
        )
    }
}
