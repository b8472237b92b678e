/*
 * Four severity levels, declared from INFO up to ACTION_REQUIRED.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

enum class IncidentSeverity { INFO, NOTICE, DEGRADED, ACTION_REQUIRED }
