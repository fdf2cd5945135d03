/*
 * Flips the four Settings switches and checks that each one reaches the app's live objects and the
 * saved session. It then goes back to Home and taps the dap button, to check that the shake and
 * silent-dap choices still hold there. The sensor is added and the switches are flipped in this
 * order because each later step depends on the state the earlier one leaves behind.
 */
package com.briteria.dapp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.briteria.dapp.data.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/** The Feel and Privacy switches are saved and take effect; signed out, the account section offers Sign in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTogglesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)
    private val app get() = AppHarness.app

    @After fun settle() = screen.settle()

    @Test fun eachToggleIsSavedAndTakesEffect() {
        // A fake accelerometer is registered before the app opens, so the shake feature has a
        // sensor to attach its listener to later.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        screen.openApp()
        screen.openYou("Settings")
        screen.waitFor("Field mode")
        assertTrue(screen.shows("Everything lives on this phone until you sign in.") && screen.shows("Sign in"))
        screen.settle() // the screen has read the saved switches
        // Haptics, Silent dap, Shake to dap, Usage signals, top to bottom.
        fun flip(i: Int) = compose.onAllNodes(isToggleable())[i].performSemanticsAction(SemanticsActions.OnClick)
        // Haptics and telemetry have live switches that can be polled. The middle two switches are
        // checked only through the saved session below.
        flip(0); screen.until { !app.haptics.enabled }
        flip(1); flip(2)
        flip(3); screen.until { !app.repo.telemetry.enabled }
        // Every switch is flipped once from its default, so the saved values read false, true,
        // true, false: haptics off, silent dap on, shake on, telemetry off.
        val saved = screen.offMain { app.session.snapshot() }
        assertEquals(listOf(false, true, true, false),
            listOf(Session.K.haptics, Session.K.silentDap, Session.K.shakeToDap, Session.K.telemetryOn).map { saved[it] })
        screen.back()
        screen.until { sensors.listeners.isNotEmpty() } // the shake listener is mounted
        // The dap button lives on the dapp. tab, so the test waits for it before tapping.
        screen.tap("dapp."); screen.waitFor("DAP ME")
        compose.onNodeWithText("DAP ME").performTouchInput { click() } // the button takes taps, not clicks
        // With silent dap saved on, a tap starts playback at zero volume, so a player that is
        // ready to play and muted shows the switch took effect.
        screen.until { app.playerHolder.player.run { playWhenReady && volume == 0f } }
    }
}
