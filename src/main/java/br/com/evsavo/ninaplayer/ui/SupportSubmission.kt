/*
 * Forwards the JSON payload to the support client and returns its submission result unchanged,
 * suspending until the client finishes.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.diagnostics.SupportDiagnosticsClient
import br.com.evsavo.ninaplayer.diagnostics.SupportSubmissionResult

suspend fun submitSupportDiagnostics(
    support: SupportDiagnosticsClient,
    payloadJson: String,
): SupportSubmissionResult = support.submit(payloadJson)
