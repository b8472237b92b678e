/*
 * Three gate outcomes: transcoding is allowed, or it waits on battery or storage.
 */
package br.com.evsavo.ninaplayer.core.transcode

enum class TranscodeGate { ALLOW, WAITING_BATTERY, WAITING_STORAGE }
