/*
 * Builds a compact JSON description of a diagnostic incident, sends it to the selected LLM
 * provider through the agent engine client, and hands the result back unchanged. The provider
 * selection from the settings store is loaded first, because its providerId picks the API key from
 * the vault and travels inside the invocation. If there is no key, the method returns before any
 * request is built. The incident's error is sanitized before it goes into the context JSON. Only a
 * successful answer is written back to the SQLite repository on the IO dispatcher.
 */
package br.com.evsavo.ninaplayer.agent

import br.com.evsavo.ninaplayer.core.agent.AgentPromptPolicy
import br.com.evsavo.ninaplayer.core.agent.LlmFailure
import br.com.evsavo.ninaplayer.core.agent.LlmFailureKind
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmScenario
import br.com.evsavo.ninaplayer.core.diagnostics.DiagnosticIncident
import br.com.evsavo.ninaplayer.core.diagnostics.FailureSanitizer
import br.com.evsavo.ninaplayer.core.diagnostics.LlmDiagnosticEnvelope
import br.com.evsavo.ninaplayer.diagnostics.SqliteDiagnosticRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Asks the configured LLM to explain a deterministic diagnosis. The repair
 * decision stays with the app; only the sanitized error is sent, and a
 * successful answer is stored with the incident.
 */
class DiagnosticInterpretationCoordinator(
  private val client: AgentEngineClient,
  private val settings: LlmSettingsStore,
  private val vault: LlmApiKeyVault,
  private val repository: SqliteDiagnosticRepository
) {
  suspend fun interpret(
    incident: DiagnosticIncident,
    componentVersions: Map<String, String> = emptyMap()
  ): AgentCallResult {
    val selection = settings.load()
    // A missing key ends the call with a non-retryable CONFIGURATION failure, so no network call
    // is made and nothing is stored.
    val key = vault.get(selection.providerId)
      ?: return AgentCallResult.Failure(
        LlmFailure(
          LlmFailureKind.CONFIGURATION,
          "Cole a chave de acesso do serviço escolhido para analisar este problema.",
          retryable = false
        )
      )
    // The error text passes through FailureSanitizer here, and the JSON below reads it from the
    // envelope rather than from the incident. The classifier guess comes from the deterministic
    // diagnosis kind.
    val envelope = LlmDiagnosticEnvelope(
      incident.component.name,
      incident.stage,
      FailureSanitizer.sanitize(incident.normalizedError),
      null,
      incident.occurrenceCount,
      componentVersions,
      incident.diagnosis.kind
    )
    // The JSON mixes envelope fields with values read straight from the incident. An empty
    // componentVersions map becomes an empty nested object, not an absent field.
    val input = JSONObject()
      .put("component", envelope.component)
      .put("stage", envelope.operation)
      .put("normalizedError", envelope.normalizedError)
      .put("occurrences", incident.occurrenceCount)
      .put("classifierGuess", envelope.classifierGuess.name)
      .put("classifierConfidence", incident.diagnosis.confidence)
      .put("repairDisposition", incident.diagnosis.repairDisposition.name)
      .put(
        "componentVersions",
        JSONObject(componentVersions)
      ).toString()
    // A fresh random requestId is made on each call, so interpreting the same incident twice gives
    // two distinct ids.
    val invocation = LlmInvocation(
      requestId = UUID.randomUUID().toString(),
      scenario = LlmScenario.FAILURE_DIAGNOSTICS,
      selection = selection,
      userText = "Explique de forma curta o que provavelmente aconteceu e como distinguir falha temporária de mudança estrutural. " +
        "Não altere a decisão determinística de repair/rebuild.",
      systemText = AgentPromptPolicy.systemFor(LlmScenario.FAILURE_DIAGNOSTICS) +
        "\nA decisão repairDisposition recebida é autoridade do app; você só explica evidências e próximos testes seguros.",
      contextText = input
    )
    // The client's result is returned as is. A Failure is not recorded, so a failed attempt leaves
    // the incident's stored interpretation untouched.
    return client.invoke(invocation, key).also { result ->
      if (result is AgentCallResult.Success) {
        // The repository write is moved to Dispatchers.IO, and the timestamp is the storage time,
        // not the request time.
        withContext(Dispatchers.IO) {
          repository.attachInterpretation(
            id = incident.id,
            providerId = result.answer.providerId,
            model = result.answer.model,
            text = result.answer.text,
            atMillis = System.currentTimeMillis()
          )
        }
      }
    }
  }
}
