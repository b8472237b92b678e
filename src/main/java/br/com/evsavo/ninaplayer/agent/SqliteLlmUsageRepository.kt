/*
 * Records one row per language-model call in the llm_usage_event table and rolls those rows up
 * into usage totals, both overall and per provider. Both public record entry points funnel into a
 * private record that builds ContentValues, inserts the row ignoring constraint conflicts, and
 * then fires LlmUsageChangeSignal. snapshot runs two aggregate queries on the readable database
 * and merges a private Totals row with the per-provider list into one LlmUsageSnapshot.
 */
package br.com.evsavo.ninaplayer.agent

import android.content.ContentValues
import android.content.Context
import br.com.evsavo.ninaplayer.core.agent.LlmAnswer
import br.com.evsavo.ninaplayer.core.agent.LlmInvocation
import br.com.evsavo.ninaplayer.core.agent.LlmProviderUsageSummary
import br.com.evsavo.ninaplayer.core.agent.LlmTokenUsage
import br.com.evsavo.ninaplayer.core.agent.LlmUsageSnapshot
import br.com.evsavo.ninaplayer.library.NinaLibraryDbHelper

class SqliteLlmUsageRepository(context: Context) {
    private val app = context.applicationContext
    private val helper = NinaLibraryDbHelper.get(app)

    fun record(invocation: LlmInvocation, answer: LlmAnswer, nowMillis: Long = System.currentTimeMillis()) {
        record(invocation, answer.providerId, answer.model, answer.usage, nowMillis)
    }

    /**
     * With usage null, every token column is stored as NULL and provider_reported as 0, so the
     * attempt counts toward calls but not toward callsWithMetrics.
     */
    fun recordAttemptWithoutMetrics(
        invocation: LlmInvocation,
        providerId: String,
        model: String,
        nowMillis: Long = System.currentTimeMillis()
    ) = record(invocation, providerId, model, usage = null, nowMillis = nowMillis)

    private fun record(
        invocation: LlmInvocation,
        providerId: String,
        model: String,
        usage: LlmTokenUsage?,
        nowMillis: Long
    ) {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("request_id", invocation.requestId)
            put("scenario", invocation.scenario.name)
            put("provider_id", providerId)
            put("model", model)
            putNullable("input_tokens", usage?.inputTokens)
            putNullable("output_tokens", usage?.outputTokens)
            putNullable("total_tokens", usage?.resolvedTotalTokens)
            putNullable("cached_input_tokens", usage?.cachedInputTokens)
            putNullable("reasoning_tokens", usage?.reasoningTokens)
            // Only a non-null usage whose providerReported is true yields 1; a null usage or a
            // false flag both store 0.
            put("provider_reported", if (usage?.providerReported == true) 1 else 0)
            put("created_at_ms", nowMillis)
        }
        // With CONFLICT_IGNORE, a row that would break a table constraint is skipped silently
        // rather than throwing.
        db.insertWithOnConflict(
            "llm_usage_event",
            null,
            values,
            android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
        )
        // The signal fires after every insert attempt, including one the conflict rule skipped.
        LlmUsageChangeSignal.notify(app)
    }

    fun snapshot(): LlmUsageSnapshot {
        val db = helper.readableDatabase
        // SUM over only NULLs, or over an empty table, returns NULL, so COALESCE turns those
        // totals into 0; inputs 100 and NULL sum to 100. The measured SUM is not wrapped, but
        // getInt reads a NULL as 0.
        val totals = db.rawQuery(
            """
            SELECT COUNT(*) AS calls,
                   SUM(CASE WHEN provider_reported=1 THEN 1 ELSE 0 END) AS measured,
                   COALESCE(SUM(input_tokens),0) AS input_total,
                   COALESCE(SUM(output_tokens),0) AS output_total,
                   COALESCE(SUM(total_tokens),0) AS token_total,
                   COALESCE(SUM(cached_input_tokens),0) AS cached_total,
                   COALESCE(SUM(reasoning_tokens),0) AS reasoning_total
              FROM llm_usage_event
            """.trimIndent(),
            null
        ).useFirst {
            Totals(
                calls = it.int("calls"),
                measured = it.int("measured"),
                input = it.long("input_total"),
                output = it.long("output_total"),
                total = it.long("token_total"),
                cached = it.long("cached_total"),
                reasoning = it.long("reasoning_total")
            )
        }
        // Providers with the most tokens come first, and ties are broken by provider_id in
        // ascending order.
        val byProvider = db.rawQuery(
            """
            SELECT provider_id,
                   COUNT(*) AS calls,
                   SUM(CASE WHEN provider_reported=1 THEN 1 ELSE 0 END) AS measured,
                   COALESCE(SUM(input_tokens),0) AS input_total,
                   COALESCE(SUM(output_tokens),0) AS output_total,
                   COALESCE(SUM(total_tokens),0) AS token_total,
                   COALESCE(SUM(cached_input_tokens),0) AS cached_total,
                   COALESCE(SUM(reasoning_tokens),0) AS reasoning_total
              FROM llm_usage_event
             GROUP BY provider_id
             ORDER BY token_total DESC, provider_id
            """.trimIndent(),
            null
        ).useRows { row ->
            LlmProviderUsageSummary(
                providerId = row.string("provider_id"),
                calls = row.int("calls"),
                callsWithMetrics = row.int("measured"),
                inputTokens = row.long("input_total"),
                outputTokens = row.long("output_total"),
                totalTokens = row.long("token_total"),
                cachedInputTokens = row.long("cached_total"),
                reasoningTokens = row.long("reasoning_total")
            )
        }
        return LlmUsageSnapshot(
            calls = totals.calls,
            callsWithMetrics = totals.measured,
            inputTokens = totals.input,
            outputTokens = totals.output,
            totalTokens = totals.total,
            cachedInputTokens = totals.cached,
            reasoningTokens = totals.reasoning,
            byProvider = byProvider
        )
    }

    /**
     * An explicit NULL keeps missing counts out of the SUMs instead of adding a 0 that looks
     * measured.
     */
    private fun ContentValues.putNullable(name: String, value: Long?) {
        if (value == null) putNull(name) else put(name, value)
    }

    private fun android.database.Cursor.int(name: String): Int = getInt(getColumnIndexOrThrow(name))
    private fun android.database.Cursor.long(name: String): Long = getLong(getColumnIndexOrThrow(name))
    private fun android.database.Cursor.string(name: String): String = getString(getColumnIndexOrThrow(name))
    /**
     * An aggregate query without GROUP BY yields exactly one row even on an empty table, so the
     * moveToFirst result is not checked; use closes the cursor after reading.
     */
    private inline fun <T> android.database.Cursor.useFirst(read: (android.database.Cursor) -> T): T {
        return use {
            it.moveToFirst()
            read(it)
        }
    }
    /**
     * A fresh cursor sits before the first row, so moveToNext visits every row; no rows gives an
     * empty list.
     */
    private inline fun <T> android.database.Cursor.useRows(read: (android.database.Cursor) -> T): List<T> =
        use { c -> buildList { while (c.moveToNext()) add(read(c)) } }

    /**
     * Holds the single overall row until it is combined with the per-provider list.
     */
    private data class Totals(
        val calls: Int,
        val measured: Int,
        val input: Long,
        val output: Long,
        val total: Long,
        val cached: Long,
        val reasoning: Long
    )
}
