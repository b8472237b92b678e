/*
 * Three status values an incident can carry: OPEN, RESOLVED, DISMISSED.
 */
package br.com.evsavo.ninaplayer.core.diagnostics

enum class IncidentStatus { OPEN, RESOLVED, DISMISSED }
