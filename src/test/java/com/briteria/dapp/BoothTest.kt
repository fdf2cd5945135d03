/*
 * Drives the Booth screen end to end under Robolectric: a take is recorded, listed, played and
 * deleted, and the room's loudness is judged from a faked microphone. TapeRecorder replaces
 * MediaRecorder so that stopping a take leaves a real file of known size. room() swaps the
 * AudioRecord source so every read returns one steady sample value. Each test taps first without
 * the permission, checks through the activity's shadow that RECORD_AUDIO was requested, then
 * grants it and taps again. Screen supplies the waiting and tapping, and settle() after each test
 * lets queued store edits finish.
 */
package com.briteria.dapp

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** The encoder's part of a device recorder: stopping a take leaves 3 KB of audio in the output file. */
@Implements(MediaRecorder::class)
class TapeRecorder : ShadowMediaRecorder() {
    /**
     * Writes 3 * 1024 = 3072 zero bytes, which the Booth lists as "3KB"; writing after
     * super.stop() puts them in the file at the output path the app set.
     */
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(3 * 1024)) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TapeRecorder::class])
class BoothTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)
    private val app get() = AppHarness.app

    /** The microphone hears a steady tone of [amplitude] (of 32767). */
    private fun room(amplitude: Short) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Fills exactly the requested span and reports all of it read, so every buffer the app
            // measures holds the one constant level.
            a.fill(amplitude, offset, offset + size); return size
        }
    })

    private fun askedForMic(scenario: ActivityScenario<MainActivity>): Boolean {
        var asked = false
        // Reads the activity's last permission request through its shadow; this is true only if
        // RECORD_AUDIO was among the requested permissions.
        scenario.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true }
        return asked
    }

    @After fun settle() = screen.settle()

    private fun tapIcon(d: String) = compose.onNodeWithContentDescription(d).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun recordPlayDeleteATakeAndReadTheRoom() {
        val scenario = screen.openApp()
        screen.openYou("The Booth")
        tapIcon("Record")
        assertTrue(askedForMic(scenario))
        // Without the permission the first tap only asks, and no recording starts.
        assertFalse(screen.shows("Rolling. Land it, then stop."))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapIcon("Record")
        screen.waitFor("Rolling. Land it, then stop.")
        tapIcon("Stop")
        screen.waitFor("Take saved. Play it back before you trust it.")
        // single() fails unless the take left exactly one file in filesDir/booth.
        val take = File(app.filesDir, "booth").listFiles()!!.single()
        assertTrue(take.name, Regex("take-\\d+\\.m4a").matches(take.name))
        // The list titles a take by the digits between "take-" and ".m4a".
        screen.waitFor("Take " + take.name.removePrefix("take-").removeSuffix(".m4a"))
        screen.waitFor("3KB | local only, for now")

        // A 60-second duration with no preparation delay, so playback is still running when Stop
        // is tapped.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        tapIcon("Play")
        // Playback is under way once a control described as Stop appears.
        screen.until { compose.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isNotEmpty() }
        tapIcon("Stop")
        screen.until { compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        tapIcon("Delete")
        screen.waitFor("Nothing on tape. The greats all started with an empty booth.")
        // Delete removes the file on disk, not only the list entry.
        assertFalse(take.exists())

        room(1000) // about 3% of full scale
        screen.tap("Lay Down | Read the Room")
        // A level of 1000 lies between the 400 and 4000 of the other test and gets a verdict that
        // neither of them gets.
        screen.waitFor("Busy. Punch the punchline or lose it.")
    }

    @Test fun readTheRoomAsksForTheMicThenJudgesEachLoudness() {
        val scenario = screen.openApp()
        screen.openYou("The Booth")
        screen.tap("Lay Down | Read the Room")
        assertTrue(askedForMic(scenario))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // mapOf keeps insertion order, so the levels run from quietest to loudest.
        val verdicts = mapOf<Short, String>(
            100.toShort() to "Library. Whisper the setup, land the tag.",
            400.toShort() to "Workable. Normal delivery carries.",
            4000.toShort() to "Loud room. Project or perish. Consider an S-tier.",
        )
        var label = "Lay Down | Read the Room"
        for ((amplitude, verdict) in verdicts) {
            room(amplitude)
            screen.tap(label)
            screen.waitFor(verdict)
            // After the first verdict the same control reads "Flip the Mic" for each later
            // reading.
            label = "Lay Down | Flip the Mic"
        }
        // Reading the room writes no take; listFiles() returns null when the directory is missing,
        // so the !! also needs the booth directory to exist.
        assertEquals(0, File(app.filesDir, "booth").listFiles()!!.size)
    }
}
