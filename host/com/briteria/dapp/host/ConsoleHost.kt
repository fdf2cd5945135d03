package com.briteria.dapp.host

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.briteria.dapp.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import stubs.server.AccountServer

/**
 * The start: hosts the app under Robolectric for a person at a terminal. It starts the account
 * server stand-in, points the app at it, launches DappApp and MainActivity from the app's own
 * manifest, then reads commands from standard input and prints what is on screen after each.
 * It does no job of the app itself.
 */
@RunWith(RobolectricTestRunner::class)
class ConsoleHost {
    @get:Rule val compose = createEmptyComposeRule()

    private val server = AccountServer().start(0)
    private var lastToast: CharSequence? = null
    private lateinit var activity: org.robolectric.android.controller.ActivityController<MainActivity>

    @Test fun run() {
        // Set before the app's Api is used; Api reads it when DappApp.onCreate builds the Repo.
        System.setProperty("dapp.api.base", server.baseUrl)
        println("account server stand-in on ${server.baseUrl} · pairing code ${server.issuePairingCode()}")
        val app = ApplicationProvider.getApplicationContext<Context>()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The device has an accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        settle(0)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "quit" -> break
                    "tap" -> dialogButton(arg)?.performClick() ?: node(arg).performClick()
                    "hold" -> node(arg).performTouchInput { longClick() }
                    "type" -> textField().performTextInput(arg)
                    "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
                    "wait" -> settle((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "open" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                    "extra" -> activity.newIntent(Intent(app, MainActivity::class.java).apply {
                        arg.split(' ').filter { '=' in it }.forEach {
                            val (k, v) = it.split('=', limit = 2)
                            if (v == "true" || v == "false") putExtra(k, v.toBoolean()) else putExtra(k, v)
                        }
                    })
                    "grant" -> grant(activity.get(), if ('.' in arg) arg else "android.permission.$arg")
                    "shake" -> repeat(2) {
                        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
                            .setValues(floatArrayOf(0f, 30f, 0f)).setTimestamp(System.nanoTime()).build())
                        Thread.sleep(200)
                    }
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
            settle(0)
            show()
        }
        activity.pause().stop().destroy()
        server.stop()
    }

    /** Lets the app's own time pass, and its background work land. */
    private fun settle(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 250L)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(60)
            shadowOf(Looper.getMainLooper()).idle()
            left -= step
        } while (left > 0)
        Thread.sleep(150)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun node(text: String) = listOf(false, true).firstNotNullOfOrNull { sub ->
        val m = hasText(text, substring = sub, ignoreCase = sub) or hasContentDescription(text, substring = sub, ignoreCase = sub)
        compose.onAllNodes(m).fetchSemanticsNodes().takeIf { it.isNotEmpty() }?.let { compose.onAllNodes(m)[0] }
    } ?: error("nothing on screen reads \"$text\"")

    private fun textField() = listOf(hasSetTextAction() and isFocused(), hasSetTextAction()).firstNotNullOfOrNull { m ->
        compose.onAllNodes(m).fetchSemanticsNodes().takeIf { it.isNotEmpty() }?.let { compose.onAllNodes(m)[0] }
    } ?: error("no text field on screen")

    /** A button of the dialog on top, clicked the way a finger would. */
    private fun dialogButton(text: String): android.widget.Button? {
        val d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return null
        return listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .map { d.getButton(it) }.firstOrNull { it != null && it.text.toString().equals(text, ignoreCase = true) }
    }

    private fun grant(activity: MainActivity, permission: String) {
        shadowOf(activity.application).grantPermissions(permission)
        val asked = shadowOf(activity).lastRequestedPermission ?: return
        if (permission in asked.requestedPermissions) {
            val results = asked.requestedPermissions.map {
                if (activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PackageManager.PERMISSION_GRANTED
                else PackageManager.PERMISSION_DENIED
            }.toIntArray()
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        }
    }

    private fun show() {
        println("──── screen ────")
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        nodes.sortedWith(compareBy({ it.boundsInRoot.top.toInt() / 8 }, { it.boundsInRoot.left })).forEach { n ->
            val c = n.config
            val parts = buildList {
                c.getOrNull(SemanticsProperties.EditableText)?.let { add("[field: $it]") }
                c.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
            }
            if (parts.isNotEmpty()) println("  " + parts.joinToString(" ").replace('\n', ' '))
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { d -> printDialog(d) }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("[toast] $toast")
        lastToast = toast
        val asked = shadowOf(activity.get()).lastRequestedPermission
        asked?.requestedPermissions?.filter { activity.get().checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            ?.takeIf { it.isNotEmpty() }?.let { println("[asks permission] ${it.joinToString()}") }
    }

    private fun printDialog(d: AlertDialog) {
        val s = shadowOf(d)
        println("[dialog] ${s.title} — ${s.message}")
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { d.getButton(it)?.text?.toString() }.forEach { println("  [button] $it") }
    }
}
