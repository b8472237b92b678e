/*
 * Turns a failure observation into a stored incident. The raw error is sanitized, classified and
 * fingerprinted, and the repository's event count for that fingerprint sets the occurrence number
 * the classifier uses to corroborate its diagnosis. The repository then records the sanitized
 * observation with that diagnosis, and a success report clears transient incidents for a
 * component.
 */
package br.com.evsavo.ninaplayer.diagnostics

import android.content.Context
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticFingerprint
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.FailureClassifier
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.FailureSanitizer
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent

class DiagnosticReporter(
    context: Context,
    private val repository: SqliteDiagnosticRepository = SqliteDiagnosticRepository(context)
) {
    fun report(observation: FailureObservation): DiagnosticIncident {
        val sanitized = observation.copy(rawError = FailureSanitizer.sanitize(observation.rawError))
        val heuristic = FailureClassifier.classify(sanitized.rawError)
        val firstFingerprint = DiagnosticFingerprint.of(
            sanitized.component,
            sanitized.stage,
            heuristic.kind,
            sanitized.rawError
        )
        // The count does not yet include this failure, hence the +1 below: with two earlier
        // events, corroboration sees 3.
        val priorOccurrences = repository.countEventsForFingerprint(firstFingerprint)
        val diagnosis = FailureClassifier.corroborate(
            sanitized,
            priorOccurrences + 1
        )
        return repository.record(sanitized, diagnosis)
    }

    fun reportSuccess(component: IncidentComponent) {
        repository.resolveTransientForComponent(component)
    }
}
