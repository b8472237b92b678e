/*
 * Three network categories (none, metered and unmetered), with no logic attached.
 */
package br.com.evsavo.ninaplayer.core.download

enum class NetworkClass { NONE, METERED, UNMETERED }
