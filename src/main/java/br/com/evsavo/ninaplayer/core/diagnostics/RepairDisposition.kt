/*
 * Seven repair dispositions, from NONE and RETRY through rebuilds to INVESTIGATE.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

enum class RepairDisposition { NONE, RETRY, WAIT_FOR_POLICY, REVIEW_CONFIGURATION, REBUILD_RUNTIME, REBUILD_APK, INVESTIGATE }
