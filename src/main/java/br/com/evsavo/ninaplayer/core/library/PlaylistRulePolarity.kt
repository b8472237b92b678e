/*
 * Declares two polarity values for playlist rules: INCLUDE and EXCLUDE.
 */
package br.com.evsavo.ninaplayer.core.library

enum class PlaylistRulePolarity {
    INCLUDE,
    EXCLUDE,
}
