/*
 * Tests the download rules as plain calls with fixed inputs, with nothing stored or scheduled. It
 * covers which state transitions are allowed, the order in which the policy gate checks device
 * conditions, retry backoff and limits, the YouTube URL filter, and how ResolverJsonCodec reads
 * resolver replies.
 */
package br.com.evsavo.ninaplayer.download

import br.com.evsavo.ninaplayer.core.diagnostics.FailureDiagnosis
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.diagnostics.RepairDisposition
import br.com.evsavo.ninaplayer.core.download.DeviceConditions
import br.com.evsavo.ninaplayer.core.download.DownloadGate
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.CANCELLED
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.DOWNLOADED_SOURCE
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.DOWNLOADING
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.FAILED
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.PAUSED_BY_USER
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.QUEUED
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.READY
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.RESOLVING
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.TRANSCODING
import br.com.evsavo.ninaplayer.core.download.DownloadJobState.WAITING_POLICY
import br.com.evsavo.ninaplayer.core.download.DownloadPolicy
import br.com.evsavo.ninaplayer.core.download.DownloadPolicyEvaluator
import br.com.evsavo.ninaplayer.core.download.DownloadRetryDecision
import br.com.evsavo.ninaplayer.core.download.DownloadRetryPlanner
import br.com.evsavo.ninaplayer.core.download.DownloadRetryPolicy
import br.com.evsavo.ninaplayer.core.download.DownloadStateMachine
import br.com.evsavo.ninaplayer.core.download.NetworkClass
import br.com.evsavo.ninaplayer.core.download.ResolvedMediaKind
import br.com.evsavo.ninaplayer.core.download.RetryDisposition
import br.com.evsavo.ninaplayer.core.download.YouTubeUrlPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    @Test
    fun stateMachineKeepsFinalStatesAndUserPausesOnlyRequeue() {
        // A final state may stay as it is but cannot go back to QUEUED.
        assertTrue(DownloadStateMachine.canTransition(READY, READY))
        assertFalse(DownloadStateMachine.canTransition(READY, QUEUED))
        assertFalse(DownloadStateMachine.canTransition(CANCELLED, QUEUED))
        assertTrue(DownloadStateMachine.canTransition(QUEUED, RESOLVING))
        // A job waiting on policy cannot jump straight to RESOLVING, and a user pause can leave
        // only through QUEUED.
        assertFalse(DownloadStateMachine.canTransition(WAITING_POLICY, RESOLVING))
        assertFalse(DownloadStateMachine.canTransition(PAUSED_BY_USER, DOWNLOADING))
        assertTrue(DownloadStateMachine.canTransition(PAUSED_BY_USER, QUEUED))
        // A transcode requires DOWNLOADED_SOURCE first; FAILED may be requeued but cannot resume
        // downloading directly.
        assertFalse(DownloadStateMachine.canTransition(DOWNLOADING, TRANSCODING))
        assertTrue(DownloadStateMachine.canTransition(DOWNLOADED_SOURCE, TRANSCODING))
        assertTrue(DownloadStateMachine.canTransition(FAILED, QUEUED))
        assertFalse(DownloadStateMachine.canTransition(FAILED, DOWNLOADING))
    }

    @Test
    fun policyNamesTheFirstUnmetCondition() {
        // The defaults satisfy every condition (unmetered, battery 80, not charging, storage
        // healthy, default policy), so each call changes only what it names.
        fun gate(policy: DownloadPolicy = DownloadPolicy(), network: NetworkClass = NetworkClass.UNMETERED, battery: Int = 80, charging: Boolean = false, storage: Boolean = true) =
            DownloadPolicyEvaluator.evaluate(policy, DeviceConditions(network, battery, charging, storage))
        // Storage is checked before network: with both failing, the gate names storage.
        assertEquals(DownloadGate.WAITING_STORAGE, gate(network = NetworkClass.NONE, storage = false))
        assertEquals(DownloadGate.ALLOW, gate(DownloadPolicy(requireHealthyStorage = false), storage = false))
        // Network is checked before battery: no network with 5% battery gives WAITING_NETWORK.
        assertEquals(DownloadGate.WAITING_NETWORK, gate(network = NetworkClass.NONE, battery = 5))
        assertEquals(DownloadGate.WAITING_WIFI, gate(network = NetworkClass.METERED))
        assertEquals(DownloadGate.ALLOW, gate(DownloadPolicy(allowMetered = true), network = NetworkClass.METERED))
        // The default battery threshold is 30: 29 waits and 30 passes. Charging lifts the wait
        // unless allowBelowThresholdWhenCharging is false.
        assertEquals(DownloadGate.WAITING_BATTERY, gate(battery = 29))
        assertEquals(DownloadGate.ALLOW, gate(battery = 29, charging = true))
        assertEquals(DownloadGate.WAITING_BATTERY, gate(DownloadPolicy(allowBelowThresholdWhenCharging = false), battery = 29, charging = true))
        assertEquals(DownloadGate.ALLOW, gate(battery = 30))
    }

    @Test
    fun retryPlannerBacksOffByKindAndStopsAtTheLimit() {
        val now = 1_000_000L
        fun decide(kind: FailureKind, attempt: Int) = DownloadRetryPlanner.decide(kind, attempt, now)
        // A cancelled job stops, a changed YouTube requires repair, and storage waits for policy;
        // none of these get a retry time.
        assertEquals(DownloadRetryDecision(RetryDisposition.STOP), decide(FailureKind.CANCELLED, 1))
        assertEquals(DownloadRetryDecision(RetryDisposition.REPAIR_REQUIRED), decide(FailureKind.YOUTUBE_CHANGED, 1))
        assertEquals(DownloadRetryDecision(RetryDisposition.WAIT_FOR_POLICY), decide(FailureKind.STORAGE, 1))
        // 30 s at attempt 1 and 120 s at attempt 3 fit a doubling from 30 s. Attempt 8 would
        // double to 64 min but gives 30 min, so the delay has a cap. maxAttempts 20 keeps attempt
        // 8 within the limit.
        assertEquals(now + 30_000, decide(FailureKind.TEMPORARY_NETWORK, 1).retryAtMillis)
        assertEquals(now + 120_000, decide(FailureKind.TEMPORARY_NETWORK, 3).retryAtMillis)
        assertEquals(now + 30 * 60_000L, DownloadRetryPlanner.decide(FailureKind.TEMPORARY_NETWORK, 8, now, DownloadRetryPolicy(maxAttempts = 20)).retryAtMillis)
        // A rate limit starts from a longer 5-minute delay.
        assertEquals(now + 5 * 60_000L, decide(FailureKind.RATE_LIMITED, 1).retryAtMillis)
        // With the default policy, attempt 6 of an UNKNOWN failure is past the limit and stops.
        assertEquals(DownloadRetryDecision(RetryDisposition.STOP), decide(FailureKind.UNKNOWN, 6))

        // This decide overload takes a full diagnosis, whose repair disposition can override what
        // the kind alone would choose.
        fun diagnosis(kind: FailureKind, repair: RepairDisposition) = DownloadRetryPlanner.decide(FailureDiagnosis(kind, 1.0, "", repairDisposition = repair), 1, now)
        // REBUILD_APK turns an UNKNOWN failure into REPAIR_REQUIRED, and WAIT_FOR_POLICY turns it
        // into a policy wait.
        assertEquals(RetryDisposition.REPAIR_REQUIRED, diagnosis(FailureKind.UNKNOWN, RepairDisposition.REBUILD_APK).disposition)
        assertEquals(RetryDisposition.WAIT_FOR_POLICY, diagnosis(FailureKind.UNKNOWN, RepairDisposition.WAIT_FOR_POLICY).disposition)
        // INVESTIGATE gives a rate limit the 30-second step, while RETRY keeps its 5-minute delay.
        assertEquals(now + 30_000, diagnosis(FailureKind.RATE_LIMITED, RepairDisposition.INVESTIGATE).retryAtMillis)
        assertEquals(now + 5 * 60_000L, diagnosis(FailureKind.RATE_LIMITED, RepairDisposition.RETRY).retryAtMillis)
    }

    @Test
    fun onlyPlainYouTubeWebLinksAreAllowed() {
        // Accepted: surrounding spaces, plain http, the music and m subdomains, an upper-case host
        // and a shorts path.
        listOf(
            "https://www.youtube.com/watch?v=abc", " https://youtu.be/abc ", "http://music.youtube.com/watch?v=abc", "https://M.YOUTUBE.COM/shorts/abc",
        ).forEach { assertTrue(it, YouTubeUrlPolicy.isAllowed(it)) }
        // Rejected: empty text, another host, a host that only begins with youtube.com, a non-web
        // scheme, a leading dash, an embedded newline, free text, and a link without a scheme.
        listOf(
            "", "https://vimeo.com/1", "https://youtube.com.evil.example/watch", "ftp://youtube.com/x", "-https://youtu.be/abc",
            "https://youtu.be/abc\n--exec x", "not a url", "youtube.com/watch?v=abc",
        ).forEach { assertFalse(it, YouTubeUrlPolicy.isAllowed(it)) }
    }

    @Test
    fun codecReadsCandidatesRuntimeStatusAndFailures() {
        // On a failed reply the candidates in data are dropped, and blank log lines are removed
        // from normalizedLogs.
        val failed = ResolverJsonCodec.decode("""{"ok":false,"requestId":"r1","diagnosticText":"ERROR: boom","logs":["a"," ","b"],"data":{"candidates":[{"title":"x","webpageUrl":"u"}]}}""")
        assertFalse(failed.ok)
        assertEquals("ERROR: boom", failed.diagnosticText)
        assertEquals(listOf("a", "b"), failed.normalizedLogs)
        assertTrue(failed.candidates.isEmpty())

        // The reply has both a single candidate and a list; only the list is used, so the result
        // holds just the playlist.
        val found = ResolverJsonCodec.decode(
            """{"ok":true,"requestId":"r2","data":{"candidate":{"title":"solo","webpageUrl":"v"},
               "candidates":[{"title":"list","webpageUrl":"p","kind":"PLAYLIST","durationSeconds":null,
               "entries":[{"title":"inner","webpageUrl":"e","kind":"bogus","chapters":[{"title":"c","startSeconds":5}]}]}]}}""",
        )
        val playlist = found.candidates.single()
        assertEquals(ResolvedMediaKind.PLAYLIST, playlist.kind)
        assertNull(playlist.durationSeconds)
        // An unknown kind string reads as UNKNOWN, and a chapter without endSeconds gets null.
        assertEquals(ResolvedMediaKind.UNKNOWN, playlist.entries.single().kind)
        assertNull(playlist.entries.single().chapters.single().endSeconds)
        // With no version fields in data, no runtime status is built.
        assertNull(found.runtimeStatus)

        // Builds a data object with version fields, where the caller supplies ejsVersion and the
        // quickJs result as raw JSON.
        fun status(quickJs: String, ejs: String = "\"1\"") = ResolverJsonCodec.decode(
            """{"ok":true,"data":{"pythonVersion":"3","ytDlpVersion":"2025","ejsVersion":$ejs,"quickJs":$quickJs}}""",
        ).runtimeStatus!!
        // Ready needs quickJs started with return code 0 and a non-null ejsVersion; the quickJs
        // error text shows up in notes.
        assertTrue(status("""{"started":true,"returnCode":0}""").ready)
        assertFalse(status("""{"started":true,"returnCode":1}""").ready)
        assertFalse(status("""{"started":true,"returnCode":0}""", ejs = "null").ready)
        assertEquals(listOf("js failed"), status("""{"started":false,"error":"js failed"}""").notes)
    }
}
