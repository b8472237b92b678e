/*
 * Five values naming the component a failure observation reports.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

enum class IncidentComponent { DOWNLOAD, TRANSCODE, SHARE, LLM, RUNTIME }
