/*
 * Turns raw error text into a FailureDiagnosis and then refines that guess with context from the
 * attempt. classify lowercases the text and tests fixed phrase lists in order, and the first match
 * wins. corroborate sanitizes the observation's error and classifies it. It then lets an HTTP
 * status override the text, turns a suspected YouTube change into a network retry when
 * connectivity was known to be down, and escalates that change only after repeated matching
 * failures. Every result goes through diagnosis, so defaults like a kept queue and NOTICE severity
 * apply unless a branch overrides them.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

object FailureClassifier {
    fun classify(raw: String): FailureDiagnosis {
        // Every phrase below is lowercase, so lowercasing makes matching case-insensitive: "HTTP
        // Error 429" becomes "http error 429" and hits the rate-limit branch.
        val text = raw.lowercase()
        return when {
            // Branch order is priority; "timeout: no space left" is reported as STORAGE because
            // storage is tested before network. Cancellation is the only branch that sets preserve
            // to false.
            listOf("cancelled", "canceled by user", "user requested cancellation").any(text::contains) -> diagnosis(
                FailureKind.CANCELLED,
                0.99,
                "Download cancelado.",
                preserve = false,
                severity = IncidentSeverity.INFO,
            )
            listOf("no space left", "enospc", "storage full", "disk full").any(text::contains) -> diagnosis(
                FailureKind.STORAGE,
                0.98,
                "Faltou espaço para concluir esta etapa. O que já estava pronto continua guardado.",
                suggestedAction = "free_storage",
                severity = IncidentSeverity.DEGRADED,
                repair = RepairDisposition.WAIT_FOR_POLICY,
            )
            listOf("http error 429", "too many requests", "rate limit", "ratelimit").any(text::contains) -> diagnosis(
                FailureKind.RATE_LIMITED,
                0.96,
                "O serviço pediu para reduzir o ritmo. Vou esperar um pouco e continuar depois.",
                suggestedAction = "backoff",
                severity = IncidentSeverity.NOTICE,
                repair = RepairDisposition.RETRY,
            )
            // This is tested after rate limiting, so a message mentioning both "429" and "timeout"
            // stays RATE_LIMITED.
            listOf("timed out", "timeout", "temporary failure in name resolution", "connection reset", "network is unreachable", "dns").any(text::contains) -> diagnosis(
                FailureKind.TEMPORARY_NETWORK,
                0.93,
                "A conexão oscilou. Sua fila continua guardada e pode retomar quando a rede estiver boa.",
                suggestedAction = "retry_with_backoff",
                severity = IncidentSeverity.NOTICE,
                repair = RepairDisposition.RETRY,
            )
            listOf("sign in to confirm", "login required", "authentication required", "cookies are no longer valid", "http error 401", "http error 403").any(text::contains) -> diagnosis(
                FailureKind.AUTH_REQUIRED,
                0.91,
                "O serviço está pedindo uma confirmação de acesso para este conteúdo.",
                suggestedAction = "review_auth_strategy",
                severity = IncidentSeverity.DEGRADED,
                repair = RepairDisposition.REVIEW_CONFIGURATION,
            )
            listOf("no supported javascript runtime could be found", "yt-dlp-ejs is not installed", "javascript runtime is required", "quickjs (unavailable)", "quickjs runtime path is missing").any(text::contains) -> diagnosis(
                FailureKind.COMPONENT_MISSING,
                0.99,
                "O mecanismo do YouTube está incompleto nesta versão do NinaPlayer. Precisamos atualizar o runtime e recompilar o app.",
                suggestedAction = "update_runtime_bundle",
                severity = IncidentSeverity.ACTION_REQUIRED,
                repair = RepairDisposition.REBUILD_RUNTIME,
            )
            // This needs both an extraction phrase and the word "youtube"; an extraction failure
            // without "youtube" falls through to UNKNOWN. The 0.72 confidence is the unconfirmed
            // level that corroborate may raise.
            listOf("signature extraction failed", "nsig extraction failed", "player response is missing", "unable to extract", "challenge solver", "jsc error solving").any(text::contains) && text.contains("youtube") -> diagnosis(
                FailureKind.YOUTUBE_CHANGED,
                0.72,
                "Hum… o YouTube pode ter mudado. Vou confirmar antes de pedir uma atualização do NinaPlayer.",
                suggestedAction = "corroborate_youtube_change",
                severity = IncidentSeverity.DEGRADED,
                repair = RepairDisposition.INVESTIGATE,
            )
            else -> diagnosis(
                FailureKind.UNKNOWN,
                0.25,
                "Encontrei um problema que ainda preciso interpretar. O estado da sua música foi preservado.",
                suggestedAction = "ask_llm_diagnostic",
                severity = IncidentSeverity.NOTICE,
                repair = RepairDisposition.INVESTIGATE,
            )
        }
    }

    fun corroborate(
        observation: FailureObservation,
        recentSameFingerprintCount: Int,
    ): FailureDiagnosis {
        // Classification runs on the sanitized text, not the raw error.
        val sanitized = FailureSanitizer.sanitize(observation.rawError)
        val base = classify(sanitized)
        // An explicit HTTP status takes precedence over the text of the error.
        observation.httpStatus?.let { status ->
            if (status == 429) return classify("HTTP error 429")
            if (status == 401 || status == 403) {
                // "http error 403 authentication required" matches no earlier phrase, so it lands
                // on AUTH_REQUIRED. Any other status falls through to the text-based result.
                return classify("HTTP error $status authentication required")
            }
        }
        // This compares to false explicitly, so a null (unknown) connectivity reading does not
        // trigger the downgrade.
        if (observation.connectivityWasAvailable == false && base.kind == FailureKind.YOUTUBE_CHANGED) {
            return diagnosis(
                FailureKind.TEMPORARY_NETWORK,
                0.90,
                "A rede estava indisponível durante a tentativa. Vou preservar a fila e tentar de novo antes de culpar o YouTube.",
                suggestedAction = "retry_with_backoff",
                severity = IncidentSeverity.NOTICE,
                repair = RepairDisposition.RETRY,
            )
        }
        return if (
            base.kind == FailureKind.YOUTUBE_CHANGED) {
            // This needs at least two recent failures with the same fingerprint and a runtime
            // reported healthy as exactly true. For example, a count of 2 with runtimeHealthy true
            // gives confidence 0.97 and REBUILD_APK. A count of 1 or a null runtimeHealthy keeps
            // the 0.72 base.
            val corroboratedChallengeFailure =
                recentSameFingerprintCount >= 2 && observation.runtimeHealthy == true
            if (corroboratedChallengeFailure) {
                diagnosis(
                    FailureKind.YOUTUBE_CHANGED,
                    0.97,
                    "Hum… o YouTube mudou, então precisamos atualizar o NinaPlayer também. Sua fila está segura e continua daqui depois da atualização.",
                    suggestedAction = "update_ytdlp_bundle",
                    severity = IncidentSeverity.ACTION_REQUIRED,
                    repair = RepairDisposition.REBUILD_APK,
                )
            } else {
                base
            }
        } else {
            base
        }
    }

    /**
     * The defaults keep the queue, use NOTICE severity and set no repair, so branches list only
     * what differs.
     */
    private fun diagnosis(
        kind: FailureKind,
        confidence: Double,
        message: String,
        preserve: Boolean = true,
        suggestedAction: String? = null,
        severity: IncidentSeverity = IncidentSeverity.NOTICE,
        repair: RepairDisposition = RepairDisposition.NONE,
    ) = FailureDiagnosis(kind, confidence, message, preserve, suggestedAction, severity, repair)
}
