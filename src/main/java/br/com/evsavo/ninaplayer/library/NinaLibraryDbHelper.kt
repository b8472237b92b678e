/*
 * Defines and opens the single SQLite database behind the player library, covering tracks,
 * playlists, playback, downloads, transcodes, catalog metadata, sharing, diagnostics and model
 * usage. Callers reach it only through the companion's `get`, which lazily builds one process-wide
 * helper. A fresh install runs every `create…Tables` function in `onCreate`, so it lands directly
 * at `SCHEMA_VERSION`. An existing install walks `onUpgrade` one version at a time, reusing the
 * same create functions plus `ALTER TABLE` steps. Every connection turns foreign keys on in
 * `onConfigure`, so the cascade, set-null and restrict rules in the schema take effect.
 */
package br.com.evsavo.ninaplayer.library

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private, so `get` is the only way to obtain an instance, and every caller
 * shares one helper and one connection pool for the file.
 */
class NinaLibraryDbHelper private constructor(context: Context) : SQLiteOpenHelper(
    context,
    "ninaplayer-library.db",
    null,
    SCHEMA_VERSION,
) {
    init {
        // Called from `init`, before any connection is opened, so write-ahead logging applies from
        // the first open. It lets reads proceed while a write is in progress.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Runs on every open, before `onCreate` or `onUpgrade`.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off per connection by default. Without this line, every `ON
        // DELETE CASCADE`, `SET NULL` and `RESTRICT` clause below would be silently ignored, and
        // orphan rows would be allowed.
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Builds a new database straight at the current version. The library tables already contain
     * the columns that versions 5 and 6 add with `ALTER`, so a fresh install never runs those
     * steps. Every statement uses `IF NOT EXISTS`, so re-running any create function leaves
     * existing tables as they are.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createLibraryTables(db)
        createPlaybackTables(db)
        createDownloadTables(db)
        createTranscodeTables(db)
        createCatalogTables(db)
        createPlaylistIntelligenceTables(db)
        createShareTables(db)
        createDiagnosticTables(db)
        createAgentExperienceTables(db)
    }

    /**
     * `version` tracks how far the chain has got. Each `if` runs only when the previous step has
     * landed exactly on its version, so steps run in order and none is skipped. Example: going
     * from 1 to 9 creates playback tables (2), then download tables that already include
     * `source_metadata_json` (3). It then skips the `ALTER` because `oldVersion` is 1, adds
     * transcode (4), then runs 5 through 9. Going from 3 to 9 instead runs the `ALTER` first.
     * `SQLiteOpenHelper` runs this in a transaction and stores the new version only if it returns
     * normally.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step migrates exactly one schema version; any gap in the chain fails below.
        var version = oldVersion
        if (version == 1 && newVersion >= 2) {
            createPlaybackTables(db)
            version = 2
        }
        if (version == 2 && newVersion >= 3) {
            createDownloadTables(db)
            version = 3
        }
        if (version == 3 && newVersion >= 4) {
            // A download table made by the step for 3 in this same upgrade has the column already.
            if (oldVersion == 3) db.execSQL("ALTER TABLE download_job ADD COLUMN source_metadata_json TEXT")
            createTranscodeTables(db)
            version = 4
        }
        if (version == 4 && newVersion >= 5) {
            // SQLite rejects `ADD COLUMN` for a column that already exists. This step therefore
            // depends on a version-4 `track` table lacking these three columns.
            // `createLibraryTables` is never re-run on upgrade, so it cannot have added them.
            db.execSQL("ALTER TABLE track ADD COLUMN album_artist TEXT")
            db.execSQL("ALTER TABLE track ADD COLUMN year INTEGER")
            db.execSQL("ALTER TABLE track ADD COLUMN genre TEXT")
            createCatalogTables(db)
            version = 5
        }
        if (version == 5 && newVersion >= 6) {
            // SQLite requires a non-null default when adding a `NOT NULL` column. Existing rows
            // take `'STATIC'`, `0` and `'PINNED'`, which match the defaults a fresh install
            // declares.
            db.execSQL("ALTER TABLE playlist ADD COLUMN mode TEXT NOT NULL DEFAULT 'STATIC'")
            db.execSQL("ALTER TABLE playlist ADD COLUMN materialization_generation INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE playlist_track ADD COLUMN origin TEXT NOT NULL DEFAULT 'PINNED'")
            createPlaylistIntelligenceTables(db)
            version = 6
        }
        if (version == 6 && newVersion >= 7) {
            createShareTables(db)
            version = 7
        }
        if (version == 7 && newVersion >= 8) {
            createDiagnosticTables(db)
            version = 8
        }
        if (version == 8 && newVersion >= 9) {
            createAgentExperienceTables(db)
            version = 9
        }
        // Throws `IllegalStateException` when no step reaches `newVersion`. Example: raising
        // `SCHEMA_VERSION` to 10 without a matching block leaves `version` at 9. The exception
        // then aborts the upgrade transaction, and the file stays at its old version instead of
        // being marked as upgraded.
        check(version == newVersion) {
            "Missing explicit NinaPlayer schema migration ($oldVersion -> $newVersion), stopped at $version"
        }
    }

    /**
     * Core library. Each `track` is unique by `identity_key` and may have several `track_asset`
     * files, which are deleted with their track. `playlist_track` uses `RESTRICT`, so deleting a
     * track that any playlist still lists fails with a constraint error.
     */
    private fun createLibraryTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS track (
              id TEXT PRIMARY KEY NOT NULL,
              identity_key TEXT NOT NULL UNIQUE,
              artist TEXT NOT NULL,
              title TEXT NOT NULL,
              album TEXT,
              duration_seconds INTEGER,
              album_artist TEXT,
              year INTEGER,
              genre TEXT
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS track_asset (
              id TEXT PRIMARY KEY NOT NULL,
              track_id TEXT NOT NULL,
              uri TEXT NOT NULL UNIQUE,
              display_name TEXT,
              relative_path TEXT,
              mime_type TEXT,
              size_bytes INTEGER,
              modified_epoch_seconds INTEGER,
              sha256 TEXT,
              codec TEXT,
              bitrate_kbps INTEGER,
              source_kind TEXT NOT NULL,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // A partial unique index: two assets may not share a non-null `sha256`, but any number of
        // assets may leave it null.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_track_asset_sha ON track_asset(sha256) WHERE sha256 IS NOT NULL")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_track_asset_track ON track_asset(track_id)")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playlist (
              id TEXT PRIMARY KEY NOT NULL,
              name TEXT NOT NULL,
              original_prompt TEXT,
              mode TEXT NOT NULL DEFAULT 'STATIC',
              materialization_generation INTEGER NOT NULL DEFAULT 0,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playlist_track (
              playlist_id TEXT NOT NULL,
              track_id TEXT NOT NULL,
              position INTEGER NOT NULL,
              origin TEXT NOT NULL DEFAULT 'PINNED',
              PRIMARY KEY(playlist_id, track_id),
              FOREIGN KEY(playlist_id) REFERENCES playlist(id) ON DELETE CASCADE,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE RESTRICT
            )
        """.trimIndent())
        // Positions are unique within a playlist. Reordering must avoid briefly giving two rows
        // the same position; for example, swapping 0 and 1 by updating one row at a time collides
        // on the first update.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_playlist_position ON playlist_track(playlist_id, position)")
        // A plain key/value table; keys are unique, and values cannot be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS repository_meta (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
    }

    /**
     * Queue items copy `uri`, `title`, `artist` and similar fields at enqueue time. They still
     * cascade away when their queue, track or asset is deleted. Deleting the source playlist keeps
     * the queue but nulls `source_playlist_id`.
     */
    private fun createPlaybackTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playback_queue (
              id TEXT PRIMARY KEY NOT NULL,
              name TEXT NOT NULL,
              source_kind TEXT NOT NULL,
              source_playlist_id TEXT,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(source_playlist_id) REFERENCES playlist(id) ON DELETE SET NULL
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playback_queue_item (
              queue_id TEXT NOT NULL,
              item_id TEXT PRIMARY KEY NOT NULL,
              track_id TEXT NOT NULL,
              asset_id TEXT NOT NULL,
              uri TEXT NOT NULL,
              position INTEGER NOT NULL,
              title TEXT NOT NULL,
              artist TEXT NOT NULL,
              album TEXT,
              artwork_uri TEXT,
              duration_ms INTEGER,
              FOREIGN KEY(queue_id) REFERENCES playback_queue(id) ON DELETE CASCADE,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE,
              FOREIGN KEY(asset_id) REFERENCES track_asset(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // At most one item per position in a queue. The track index serves lookups and the cascade
        // deletes triggered by removing a track.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_playback_queue_position ON playback_queue_item(queue_id, position)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_playback_queue_track ON playback_queue_item(track_id)")
        // The `CHECK` on `singleton_id = 1` limits this table to at most one row. Because
        // `queue_id` cascades, deleting the referenced queue also deletes the saved state row.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playback_state (
              singleton_id INTEGER PRIMARY KEY NOT NULL CHECK(singleton_id = 1),
              queue_id TEXT,
              current_item_id TEXT,
              position_ms INTEGER NOT NULL,
              play_when_ready INTEGER NOT NULL,
              repeat_mode TEXT NOT NULL,
              shuffle_enabled INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(queue_id) REFERENCES playback_queue(id) ON DELETE CASCADE
            )
        """.trimIndent())
    }

    /**
     * Download jobs carry scheduling gates (metered network, battery threshold, charging override,
     * storage health), progress counters and retry timing. `lease_owner` and `lease_until_ms` hold
     * a time-limited claim on a job.
     */
    private fun createDownloadTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS download_job (
              id TEXT PRIMARY KEY NOT NULL,
              source_url TEXT NOT NULL,
              title_hint TEXT,
              expected_bytes INTEGER,
              state TEXT NOT NULL,
              intent TEXT NOT NULL,
              allow_metered INTEGER NOT NULL,
              minimum_battery_percent INTEGER NOT NULL,
              allow_below_threshold_when_charging INTEGER NOT NULL,
              require_healthy_storage INTEGER NOT NULL,
              bytes_downloaded INTEGER NOT NULL DEFAULT 0,
              total_bytes INTEGER,
              partial_path TEXT,
              output_path TEXT,
              source_metadata_json TEXT,
              speed_bps INTEGER,
              eta_seconds INTEGER,
              attempt_count INTEGER NOT NULL DEFAULT 0,
              next_attempt_at_ms INTEGER,
              pause_reason TEXT,
              last_failure_kind TEXT,
              last_error TEXT,
              lease_owner TEXT,
              lease_until_ms INTEGER,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL
            )
        """.trimIndent())
        // The column order (`state`, `next_attempt_at_ms`) suits queries that filter by state and
        // order or bound by next attempt time.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_download_job_state ON download_job(state, next_attempt_at_ms)")
        // One row per attempt, with an autoincrement `id`. Rows are deleted along with their job,
        // and the index below orders them by `attempt_number` within each job.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS download_attempt (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              job_id TEXT NOT NULL,
              attempt_number INTEGER NOT NULL,
              started_at_ms INTEGER NOT NULL,
              finished_at_ms INTEGER,
              outcome TEXT,
              failure_kind TEXT,
              detail TEXT,
              FOREIGN KEY(job_id) REFERENCES download_job(id) ON DELETE CASCADE
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_download_attempt_job ON download_attempt(job_id, attempt_number)")
    }

    /**
     * The unique `download_job_id` allows at most one transcode per download. Deleting the
     * download removes its transcode.
     */
    private fun createTranscodeTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS transcode_job (
              id TEXT PRIMARY KEY NOT NULL,
              download_job_id TEXT NOT NULL UNIQUE,
              source_path TEXT NOT NULL,
              publish_token TEXT NOT NULL,
              title TEXT NOT NULL,
              artist TEXT NOT NULL,
              album TEXT,
              year INTEGER,
              artwork_path TEXT,
              destination_kind TEXT NOT NULL,
              destination_tree_uri TEXT,
              bitrate_kbps INTEGER NOT NULL,
              sample_rate_hz INTEGER,
              state TEXT NOT NULL,
              staging_output_path TEXT,
              published_uri TEXT,
              published_bytes INTEGER,
              last_error TEXT,
              lease_owner TEXT,
              lease_until_ms INTEGER,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(download_job_id) REFERENCES download_job(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // Supports picking transcode jobs by state in creation order.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_transcode_job_state ON transcode_job(state, created_at_ms)")
    }

    /**
     * Catalog metadata. Works, recordings and tags each record a `confidence`, a `provenance` and
     * optional `evidence` and `source_url`.
     */
    private fun createCatalogTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS musical_work (
              id TEXT PRIMARY KEY NOT NULL,
              canonical_key TEXT NOT NULL UNIQUE,
              title TEXT NOT NULL,
              primary_creator TEXT,
              first_release_year INTEGER,
              language TEXT,
              confidence REAL NOT NULL,
              provenance TEXT NOT NULL,
              evidence TEXT,
              source_url TEXT,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL
            )
        """.trimIndent())
        // The unique `track_id` allows at most one recording row per track. Deleting a work keeps
        // its recordings but nulls their `work_id`.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS recording (
              id TEXT PRIMARY KEY NOT NULL,
              track_id TEXT NOT NULL UNIQUE,
              work_id TEXT,
              kind TEXT NOT NULL,
              relation_kind TEXT NOT NULL,
              performer TEXT,
              release_year INTEGER,
              confidence REAL NOT NULL,
              provenance TEXT NOT NULL,
              evidence TEXT,
              source_url TEXT,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE,
              FOREIGN KEY(work_id) REFERENCES musical_work(id) ON DELETE SET NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_recording_work ON recording(work_id)")
        // `provenance` is part of the unique key, so the same facet value can be stored once per
        // provenance for a track. `user_locked` defaults to 0.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS catalog_tag (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              track_id TEXT NOT NULL,
              facet TEXT NOT NULL,
              normalized_value TEXT NOT NULL,
              display_value TEXT NOT NULL,
              confidence REAL NOT NULL,
              provenance TEXT NOT NULL,
              evidence TEXT,
              source_url TEXT,
              user_locked INTEGER NOT NULL DEFAULT 0,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE,
              UNIQUE(track_id, facet, normalized_value, provenance)
            )
        """.trimIndent())
        // The lookup index leads with facet and value, then confidence, for finding tracks by tag
        // value.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_tag_lookup ON catalog_tag(facet, normalized_value, confidence)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_tag_track ON catalog_tag(track_id)")
        // Its key omits `provenance`, so one row covers a facet value for a track whatever
        // provenance its tags carry.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS catalog_tag_suppression (
              track_id TEXT NOT NULL,
              facet TEXT NOT NULL,
              normalized_value TEXT NOT NULL,
              reason TEXT,
              created_at_ms INTEGER NOT NULL,
              PRIMARY KEY(track_id, facet, normalized_value),
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // At most one state row per track; `generation` starts at 0.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS track_catalog_state (
              track_id TEXT PRIMARY KEY NOT NULL,
              state TEXT NOT NULL,
              last_enriched_at_ms INTEGER,
              last_provider_id TEXT,
              last_model TEXT,
              last_error TEXT,
              generation INTEGER NOT NULL DEFAULT 0,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // At most one enrichment job per track, keyed by `track_id`. It uses the same lease and
        // retry columns as the other job tables.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS catalog_enrichment_job (
              track_id TEXT PRIMARY KEY NOT NULL,
              state TEXT NOT NULL,
              requested_facets TEXT NOT NULL,
              allow_web_research INTEGER NOT NULL,
              attempt_count INTEGER NOT NULL DEFAULT 0,
              next_attempt_at_ms INTEGER,
              lease_owner TEXT,
              lease_until_ms INTEGER,
              last_error TEXT,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_job_state ON catalog_enrichment_job(state, next_attempt_at_ms, updated_at_ms)")
    }

    /**
     * Rule-driven playlists. `playlist_rule` holds at most one row per playlist, and rules and
     * constraints are deleted along with their playlist.
     */
    private fun createPlaylistIntelligenceTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playlist_rule (
              playlist_id TEXT PRIMARY KEY NOT NULL,
              target_track_count INTEGER NOT NULL,
              allow_web_fill INTEGER NOT NULL,
              min_overall_score REAL NOT NULL,
              max_tracks_per_artist INTEGER NOT NULL,
              FOREIGN KEY(playlist_id) REFERENCES playlist(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // Polarity is part of the key, so the same facet value may appear once per polarity in a
        // playlist's constraints.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playlist_rule_constraint (
              playlist_id TEXT NOT NULL,
              polarity TEXT NOT NULL,
              facet TEXT NOT NULL,
              normalized_value TEXT NOT NULL,
              display_value TEXT NOT NULL,
              min_confidence REAL NOT NULL,
              weight REAL NOT NULL,
              required INTEGER NOT NULL,
              PRIMARY KEY(playlist_id, polarity, facet, normalized_value),
              FOREIGN KEY(playlist_id) REFERENCES playlist(id) ON DELETE CASCADE
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_playlist_rule_constraint_lookup ON playlist_rule_constraint(facet, normalized_value, polarity)")
        // `UNIQUE(playlist_id, identity_hint)` rejects the same hint twice in one playlist.
        // Deleting the linked download or resolved track nulls those links but keeps the
        // candidate.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playlist_candidate (
              id TEXT PRIMARY KEY NOT NULL,
              playlist_id TEXT NOT NULL,
              identity_hint TEXT NOT NULL,
              artist TEXT NOT NULL,
              title TEXT NOT NULL,
              reason TEXT,
              desired_position INTEGER,
              state TEXT NOT NULL,
              source_url TEXT,
              extractor_id TEXT,
              download_job_id TEXT,
              resolved_track_id TEXT,
              attempt_count INTEGER NOT NULL DEFAULT 0,
              next_attempt_at_ms INTEGER,
              lease_owner TEXT,
              lease_until_ms INTEGER,
              last_error TEXT,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(playlist_id) REFERENCES playlist(id) ON DELETE CASCADE,
              FOREIGN KEY(download_job_id) REFERENCES download_job(id) ON DELETE SET NULL,
              FOREIGN KEY(resolved_track_id) REFERENCES track(id) ON DELETE SET NULL,
              UNIQUE(playlist_id, identity_hint)
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_playlist_candidate_state ON playlist_candidate(state, next_attempt_at_ms, updated_at_ms)")
        // At most one candidate may point at a given download job; null links are not limited.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_playlist_candidate_download ON playlist_candidate(download_job_id) WHERE download_job_id IS NOT NULL")
    }

    /**
     * Device-to-device sharing: sessions, per-file transfers, and imported playlists with their
     * items. Deleting a session cascades to all of them.
     */
    private fun createShareTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS share_session (
              id TEXT PRIMARY KEY NOT NULL,
              role TEXT NOT NULL,
              state TEXT NOT NULL,
              remote_alias TEXT,
              transport TEXT,
              expires_at_ms INTEGER NOT NULL,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              last_error TEXT
            )
        """.trimIndent())
        // Supports finding sessions by state along with their expiry times.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_share_session_state ON share_session(state, expires_at_ms)")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS share_transfer (
              id TEXT PRIMARY KEY NOT NULL,
              session_id TEXT NOT NULL,
              direction TEXT NOT NULL,
              remote_track_id TEXT NOT NULL,
              identity_key TEXT NOT NULL,
              display_name TEXT NOT NULL,
              mime_type TEXT NOT NULL,
              sha256 TEXT NOT NULL,
              total_bytes INTEGER NOT NULL,
              transferred_bytes INTEGER NOT NULL DEFAULT 0,
              staging_path TEXT,
              published_uri TEXT,
              local_track_id TEXT,
              state TEXT NOT NULL,
              last_error TEXT,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              FOREIGN KEY(session_id) REFERENCES share_session(id) ON DELETE CASCADE,
              FOREIGN KEY(local_track_id) REFERENCES track(id) ON DELETE SET NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_share_transfer_state ON share_transfer(state, updated_at_ms)")
        // Allows only one received transfer per `sha256` unless it is cancelled. A cancelled
        // receive therefore does not block receiving the same file again, and sends are not
        // limited by this index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_share_receive_sha ON share_transfer(direction, sha256) WHERE direction='RECEIVE' AND state!='CANCELLED'")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS share_playlist_import (
              session_id TEXT NOT NULL,
              remote_playlist_id TEXT NOT NULL,
              remote_name TEXT NOT NULL,
              local_playlist_id TEXT,
              state TEXT NOT NULL,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              PRIMARY KEY(session_id, remote_playlist_id),
              FOREIGN KEY(session_id) REFERENCES share_session(id) ON DELETE CASCADE,
              FOREIGN KEY(local_playlist_id) REFERENCES playlist(id) ON DELETE SET NULL
            )
        """.trimIndent())
        // The composite foreign key refers to the composite primary key of
        // `share_playlist_import`, so items are deleted with their import.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS share_playlist_import_item (
              session_id TEXT NOT NULL,
              remote_playlist_id TEXT NOT NULL,
              remote_track_id TEXT NOT NULL,
              identity_key TEXT NOT NULL,
              position INTEGER NOT NULL,
              resolved_local_track_id TEXT,
              PRIMARY KEY(session_id, remote_playlist_id, remote_track_id),
              FOREIGN KEY(session_id, remote_playlist_id) REFERENCES share_playlist_import(session_id, remote_playlist_id) ON DELETE CASCADE,
              FOREIGN KEY(resolved_local_track_id) REFERENCES track(id) ON DELETE SET NULL
            )
        """.trimIndent())
    }

    /**
     * Incidents are unique by `fingerprint`, and `occurrence_count` starts at 1. Events and
     * interpretations hang off an incident and cascade with it.
     */
    private fun createDiagnosticTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS diagnostic_incident (
              id TEXT PRIMARY KEY NOT NULL,
              fingerprint TEXT NOT NULL UNIQUE,
              component TEXT NOT NULL,
              stage TEXT NOT NULL,
              kind TEXT NOT NULL,
              confidence REAL NOT NULL,
              severity TEXT NOT NULL,
              status TEXT NOT NULL,
              user_message TEXT NOT NULL,
              suggested_action TEXT,
              repair_disposition TEXT NOT NULL,
              preserve_queue INTEGER NOT NULL,
              occurrence_count INTEGER NOT NULL DEFAULT 1,
              normalized_error TEXT NOT NULL,
              first_seen_at_ms INTEGER NOT NULL,
              last_seen_at_ms INTEGER NOT NULL,
              resolved_at_ms INTEGER
            )
        """.trimIndent())
        // Column order suits listing incidents by status and severity, ordered by last sighting.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_incident_open ON diagnostic_incident(status, severity, last_seen_at_ms)")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS diagnostic_event (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              incident_id TEXT NOT NULL,
              observed_at_ms INTEGER NOT NULL,
              normalized_error TEXT NOT NULL,
              http_status INTEGER,
              retries_attempted INTEGER NOT NULL DEFAULT 0,
              connectivity_available INTEGER,
              runtime_healthy INTEGER,
              runtime_probe_json TEXT,
              FOREIGN KEY(incident_id) REFERENCES diagnostic_incident(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // Events are indexed per incident in observation order; interpretations get the same
        // treatment below by creation time.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_event_incident ON diagnostic_event(incident_id, observed_at_ms)")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS diagnostic_interpretation (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              incident_id TEXT NOT NULL,
              origin TEXT NOT NULL,
              provider_id TEXT,
              model TEXT,
              interpretation TEXT NOT NULL,
              created_at_ms INTEGER NOT NULL,
              FOREIGN KEY(incident_id) REFERENCES diagnostic_incident(id) ON DELETE CASCADE
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_interpretation_incident ON diagnostic_interpretation(incident_id, created_at_ms)")
    }

    /**
     * Tables added in version 9: per-request model usage, per-playlist track suppressions and
     * listen-later reminders.
     */
    private fun createAgentExperienceTables(db: SQLiteDatabase) {
        // `request_id` is the key, so inserting the same request twice fails with a primary-key
        // error. The token counts are nullable.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS llm_usage_event (
              request_id TEXT PRIMARY KEY NOT NULL,
              scenario TEXT NOT NULL,
              provider_id TEXT NOT NULL,
              model TEXT NOT NULL,
              input_tokens INTEGER,
              output_tokens INTEGER,
              total_tokens INTEGER,
              cached_input_tokens INTEGER,
              reasoning_tokens INTEGER,
              provider_reported INTEGER NOT NULL,
              created_at_ms INTEGER NOT NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_llm_usage_provider_time ON llm_usage_event(provider_id, created_at_ms)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_llm_usage_scenario_time ON llm_usage_event(scenario, created_at_ms)")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS playlist_track_suppression (
              playlist_id TEXT NOT NULL,
              track_id TEXT NOT NULL,
              reason TEXT,
              created_at_ms INTEGER NOT NULL,
              PRIMARY KEY(playlist_id, track_id),
              FOREIGN KEY(playlist_id) REFERENCES playlist(id) ON DELETE CASCADE,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE
            )
        """.trimIndent())
        // The primary key already covers lookups by playlist; this index covers lookups and
        // cascade deletes by track.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_playlist_track_suppression_track ON playlist_track_suppression(track_id)")
        // Keyed by `track_id`, so a track has at most one reminder. The reminder is deleted if
        // either its track or its playlist is deleted.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS listen_later_reminder (
              track_id TEXT PRIMARY KEY NOT NULL,
              playlist_id TEXT NOT NULL,
              note TEXT,
              state TEXT NOT NULL,
              created_at_ms INTEGER NOT NULL,
              updated_at_ms INTEGER NOT NULL,
              completed_at_ms INTEGER,
              FOREIGN KEY(track_id) REFERENCES track(id) ON DELETE CASCADE,
              FOREIGN KEY(playlist_id) REFERENCES playlist(id) ON DELETE CASCADE
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_listen_later_state ON listen_later_reminder(state, updated_at_ms)")
    }

    companion object {
        /**
         * Must equal the version the last block in `onUpgrade` sets. Raising it without adding a
         * matching step makes the `check` there fail on upgrade.
         */
        const val SCHEMA_VERSION = 9

        @Volatile private var instance: NinaLibraryDbHelper? = null

        /**
         * Double-checked locking on the companion object. The fast path skips the lock once an
         * instance exists, and the second check inside the lock stops two threads from both
         * building one. The application context is stored, so the helper does not hold on to
         * whatever context the caller passed.
         */
        fun get(context: Context): NinaLibraryDbHelper = instance ?: synchronized(this) {
            instance ?: NinaLibraryDbHelper(context.applicationContext).also { instance = it }
        }
    }
}
