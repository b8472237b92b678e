/*
 * Names the two sides of a share session: host or guest.
 */
package br.com.evsavo.ninaplayer.core.share

enum class ShareRole { HOST, GUEST }
