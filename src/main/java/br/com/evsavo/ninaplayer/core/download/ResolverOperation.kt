/*
 * Names the three kinds of request the resolver accepts.
 */
package br.com.evsavo.ninaplayer.core.download

enum class ResolverOperation { HEALTH, SEARCH_YOUTUBE, INSPECT_URL }
