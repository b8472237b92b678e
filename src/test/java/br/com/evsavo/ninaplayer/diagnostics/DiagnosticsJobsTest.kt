/*
 * Tests the path from DiagnosticReporter.report into SqliteDiagnosticRepository, and from there
 * out through DiagnosticBundleExporter and SupportDiagnosticsClient. Each test starts with
 * LibraryHost.freshProcess, and repository and reporter are lazy, so they are built only after
 * that reset. Reports whose stage and error normalize to the same fingerprint merge into one
 * incident, with a higher count and a later last-seen time. Exported and sent text is checked for
 * the removal of query keys and file names.
 */
package br.com.evsavo.ninaplayer.diagnostics

import br.com.evsavo.ninaplayer.BuildConfig
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticPrivacyMode
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticReportBuilder
import br.com.evsavo.ninaplayer.core.diagnostics.FailureKind
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentStatus
import br.com.evsavo.ninaplayer.core.diagnostics.SupportedDeviceInfo
import br.com.evsavo.ninaplayer.host.LibraryHost
import br.com.evsavo.ninaplayer.stubs.SupportServerStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository by lazy { SqliteDiagnosticRepository(context) }
    private val reporter by lazy { DiagnosticReporter(context, repository) }

    @Before
    fun freshProcess() = LibraryHost.freshProcess(context)

    /**
     * Every observation here is a DOWNLOAD failure; tests vary the stage, the error text and the
     * time.
     */
    private fun failure(stage: String, error: String, at: Long) =
        FailureObservation(IncidentComponent.DOWNLOAD, stage, error, observedAtMillis = at)

    @Test
    fun reportedFailuresBecomeIncidentsThatAreExportedAndResolved() {
        // The same stage and text reported at 1000 and then at 2000 ms.
        val first = reporter.report(failure("fetch", "HTTP Error 429: Too Many Requests for https://x.test/a?key=abcdef123", 1_000))
        val again = reporter.report(failure("fetch", "HTTP Error 429: Too Many Requests for https://x.test/a?key=abcdef123", 2_000))

        // The second report returns the first incident, now with count 2 and seen from 1000 to
        // 2000 ms; the 429 text is diagnosed as RATE_LIMITED.
        assertEquals(first.id, again.id)
        assertEquals(2, again.occurrenceCount)
        assertEquals(FailureKind.RATE_LIMITED, again.diagnosis.kind)
        assertEquals(1_000L to 2_000L, again.firstSeenAtMillis to again.lastSeenAtMillis)
        assertEquals(listOf(first.id), repository.openIncidents().map { it.id })

        val bundle = JSONObject(DiagnosticBundleExporter.toJson("1.0", repository.history()))
        val exported = bundle.getJSONArray("incidents").getJSONObject(0)
        assertEquals(first.fingerprint to 2, exported.getString("fingerprint") to exported.getInt("occurrenceCount"))
        // The value of the key query parameter does not survive into normalizedError.
        assertFalse(exported.getString("normalizedError").contains("abcdef123"))

        // Resolving removes the incident from openIncidents, while history still keeps it, marked
        // RESOLVED.
        repository.resolve(first.id, atMillis = 3_000)
        assertTrue(repository.openIncidents().isEmpty())
        assertEquals(IncidentStatus.RESOLVED, repository.history().single().status)
    }

    @Test
    fun healthSendsTheRedactedHistoryToSupport() = runBlocking {
        reporter.report(failure("fetch", "timeout reading /storage/emulated/0/Music/private.mp3", 1_000))
        // Attaches an interpretation to the only incident so the sent report can be checked for
        // it.
        repository.attachInterpretation(repository.history().single().id, "custom", "m1", "A rede caiu.", 2_000)
        val report = DiagnosticReportBuilder.build(repository.history(), SupportedDeviceInfo(BuildConfig.VERSION_NAME, "Media3"), DiagnosticPrivacyMode.StandardRedacted)

        // With a null endpoint, sending fails without any server.
        assertFalse(SupportDiagnosticsClient(endpoint = null).sendRedactedReport(report).isSuccess)
        // The stub server is closed by use when the block ends.
        SupportServerStub().use { server ->
            assertTrue(SupportDiagnosticsClient(server.baseUrl).sendRedactedReport(report).isSuccess)
            val received = server.reports.single()
            val incident = received.getJSONArray("incidents").getJSONObject(0)
            assertEquals("Media3" to BuildConfig.VERSION_NAME, received.getString("player") to received.getString("appVersion"))
            // The interpretation attached above travels with the incident.
            assertEquals("A rede caiu.", incident.getString("llmInterpretation"))
            // The file name from the storage path is removed from the sent error text.
            assertFalse(incident.getString("normalizedError").contains("private.mp3"))
        }
    }

    @Test
    fun fingerprintGroupsFailuresThatDifferOnlyInUrlsAndNumbers() {
        val a = reporter.report(failure("fetch", "timeout after 30000 ms on https://cdn.test/1", 1_000))
        // Differs only in the case of the stage, the timeout number and the URL, and still joins
        // incident a.
        val b = reporter.report(failure("Fetch", "timeout after 45000 ms on https://cdn.test/2", 2_000))
        // Same text as a but a different stage, so it starts a separate incident with count 1.
        val otherStage = reporter.report(failure("publish", "timeout after 30000 ms on https://cdn.test/1", 3_000))

        assertEquals(a.id, b.id)
        assertEquals(2, b.occurrenceCount)
        assertNotEquals(a.id, otherStage.id)
        assertEquals(1, otherStage.occurrenceCount)
        // Events are counted per fingerprint: the two fetch reports count, the publish one does
        // not.
        assertEquals(2, repository.countEventsForFingerprint(a.fingerprint))
    }
}
