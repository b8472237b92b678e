/*
 * Enumerates relation kinds between works, including UNKNOWN.
 */
package br.com.evsavo.ninaplayer.core.catalog

enum class WorkRelationKind {
    ORIGINAL_RECORDING,
    COVER_OF,
    ARRANGEMENT_OF,
    REMIX_OF,
    PERFORMANCE_OF,
    UNKNOWN,
}
