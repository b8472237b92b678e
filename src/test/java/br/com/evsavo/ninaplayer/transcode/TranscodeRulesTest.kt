/*
 * Checks two transcoding rules: which job state changes TranscodeStateMachine allows, and how
 * Mp3FileNamePolicy builds an "artist - title.mp3" name from metadata by cleaning and shortening
 * each part.
 */
package br.com.evsavo.ninaplayer.transcode

import br.com.evsavo.ninaplayer.core.transcode.Mp3FileNamePolicy
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState.CANCELLED
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState.FAILED
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState.PUBLISHING
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState.QUEUED
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState.READY
import br.com.evsavo.ninaplayer.core.transcode.TranscodeJobState.TRANSCODING
import br.com.evsavo.ninaplayer.core.transcode.TranscodeStateMachine
import br.com.evsavo.ninaplayer.core.transcode.TranscodeTrackMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscodeRulesTest {
    @Test
    fun stateMachineRunsInOrderFallsBackToQueueAndKeepsFinalStates() {
        assertTrue(TranscodeStateMachine.canTransition(QUEUED, TRANSCODING))
        assertFalse(TranscodeStateMachine.canTransition(QUEUED, PUBLISHING))
        // A job in progress can fall back to QUEUED, and a failed job can re-enter only through
        // QUEUED.
        assertTrue(TranscodeStateMachine.canTransition(TRANSCODING, QUEUED))
        assertTrue(TranscodeStateMachine.canTransition(PUBLISHING, READY))
        assertFalse(TranscodeStateMachine.canTransition(TRANSCODING, READY))
        assertFalse(TranscodeStateMachine.canTransition(FAILED, TRANSCODING))
        assertTrue(TranscodeStateMachine.canTransition(FAILED, QUEUED))
        // READY may be set again, while moving from READY back to QUEUED is refused.
        assertTrue(TranscodeStateMachine.canTransition(READY, READY))
        assertFalse(TranscodeStateMachine.canTransition(READY, QUEUED))
        assertFalse(TranscodeStateMachine.canTransition(CANCELLED, QUEUED))
    }

    @Test
    fun mp3NamesAreArtistDashTitleWithoutReservedCharacters() {
        fun name(artist: String, title: String) = Mp3FileNamePolicy.build(TranscodeTrackMetadata(title, artist))
        // The slash becomes a space, and the double space and the tab each collapse to a single
        // space.
        assertEquals("AC DC - Back in Black.mp3", name("AC/DC", "Back  in\tBlack"))
        // An artist made only of dots leaves nothing, so "Música" takes its place. The question
        // mark is dropped from the title.
        assertEquals("Música - Why.mp3", name("...", "Why?"))
        // Leading and trailing spaces and dots are trimmed. The run of reserved characters between
        // A and B becomes one space.
        assertEquals("Nina - A B.mp3", name(" Nina. ", "A:\"<>|*B"))
        // The 200-character artist is cut to 96 characters before the separator is added.
        assertEquals("a".repeat(96) + " - x.mp3", name("a".repeat(200), "x"))
    }
}
