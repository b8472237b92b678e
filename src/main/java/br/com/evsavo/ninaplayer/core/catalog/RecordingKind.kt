/*
 * Lists the kinds of recording that a RecordingClassification can name.
 */
package br.com.evsavo.ninaplayer.core.catalog

enum class RecordingKind {
    STUDIO,
    LIVE,
    ACOUSTIC,
    REMIX,
    REMASTER,
    COVER,
    DEMO,
    INSTRUMENTAL,
    KARAOKE,
    RADIO_EDIT,
    /**
     * Default kind in RecordingClassification.
     */
    UNKNOWN,
}
