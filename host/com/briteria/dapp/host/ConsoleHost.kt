package com.briteria.dapp.host

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.briteria.dapp.MainActivity
import com.briteria.dapp.ServerStandIn
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import stubs.google.GoogleSignInStandIn

/**
 * The start: hosts the app under Robolectric for a person at a terminal, on a phone-sized screen. It
 * starts the account server stand-in, points the app at it, installs the Google sign-in stand-in and the
 * phone's microphone, recorder and player (Phone.kt), launches DappApp and MainActivity from the app's own
 * manifest, then reads commands from standard input and prints what is on screen after each. It plays
 * the system's part for the services the app starts and the activities it opens elsewhere, and does no
 * job of the app itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PhoneRecorder::class, PhonePlayer::class])
class ConsoleHost {
    companion object {
        // The app's Api reads its base when DappApp is created, before the test method runs.
        @BeforeClass @JvmStatic fun pointApp() = ServerStandIn.pointApp()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val server get() = ServerStandIn.server
    private var lastToast: CharSequence? = null
    private lateinit var activity: org.robolectric.android.controller.ActivityController<MainActivity>
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test fun run() {
        println("account server stand-in on ${server.baseUrl} · pairing code ${server.issuePairingCode()}")
        val app = ApplicationProvider.getApplicationContext<Context>()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The device has an accelerometer, a microphone and Google sign-in.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ShadowAudioRecord.setSourceProvider(Microphone)
        GoogleSignInStandIn.install(app)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        settle(0)
        system(app)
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
                    "tap" -> dialogButton(arg)?.performClick() ?: node(arg).let {
                        // As accessibility clicks, so nothing drawn over the control takes the touch.
                        if (SemanticsActions.OnClick in it.fetchSemanticsNode().config) it.performSemanticsAction(SemanticsActions.OnClick)
                        else it.performClick()
                    }
                    "toggle" -> switchBeside(node(arg).fetchSemanticsNode()).performSemanticsAction(SemanticsActions.OnClick)
                    "scroll" -> scroll(if (arg == "up") -1f else 1f)
                    "hold" -> node(arg).performTouchInput { longClick() }
                    "type" -> textField().performTextInput(arg)
                    "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
                    "wait" -> settle((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "mic" -> Microphone.hear(Wav.read(File(arg).takeIf { it.isAbsolute } ?: File(System.getProperty("start.dir", "."), arg)))
                    "relaunch" -> {
                        activity.pause().stop().destroy()
                        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
                    }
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
            system(app)
            show()
        }
        activity.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        server.stop()
    }

    /**
     * The system's part: runs each service the app started and destroys each it stopped, and prints what
     * the app opened outside itself and the calls the account server answered.
     */
    private fun system(app: Context) {
        val shadow = shadowOf(app as android.app.Application)
        var changed = false
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) {
                changed = true
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                    .also { println("[service] started ${name.substringAfterLast('.')}") }
            }.startCommand(0, ++startId)
        }
        generateSequence { shadow.nextStoppedService }.forEach { intent ->
            services.remove(intent.component?.className)?.let {
                changed = true
                it.destroy()
                println("[service] stopped ${intent.component!!.className.substringAfterLast('.')}")
            }
        }
        if (changed) settle(0)
        // A permission request shows as [asks permission].
        generateSequence { shadow.nextStartedActivity }
            .filter { it.component?.packageName != app.packageName && it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { i ->
            @Suppress("DEPRECATION")
            val target = if (i.action == Intent.ACTION_CHOOSER) i.getParcelableExtra(Intent.EXTRA_INTENT) ?: i else i
            println("[opens] " + listOfNotNull(target.action, target.dataString, target.type, target.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" "))
        }
        server.takeCalls().forEach { println("[server] $it") }
    }

    /**
     * Lets [ms] of the app's own time pass at the pace of real time, for the mic and the background
     * work, with frames as they come; at least 400 ms of real time, so a command's work lands.
     */
    private fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        var passed = 0L
        while (true) {
            val real = System.currentTimeMillis() - start
            val step = minOf(ms, real) - passed
            if (step > 0) {
                compose.mainClock.advanceTimeBy(step, ignoreFrameDuration = true)
                looper.idleFor(Duration.ofMillis(step))
                passed += step
            }
            looper.idle()
            compose.waitForIdle()
            if (real >= maxOf(ms, 400L)) break
            Thread.sleep(25)
        }
    }

    private fun node(text: String) = listOf(false, true).firstNotNullOfOrNull { sub ->
        val m = hasText(text, substring = sub, ignoreCase = sub) or hasContentDescription(text, substring = sub, ignoreCase = sub)
        compose.onAllNodes(m).fetchSemanticsNodes().takeIf { it.isNotEmpty() }?.let { compose.onAllNodes(m)[0] }
    } ?: error("nothing on screen reads \"$text\"")

    /** The switch on the row of [label] (the label's own, if it is one). */
    private fun switchBeside(label: SemanticsNode): SemanticsNodeInteraction {
        // Bounds before clipping: the row may be scrolled out of view.
        fun SemanticsNode.box() = Rect(positionInRoot, size.toSize())
        val row = label.box()
        val switch = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).fetchSemanticsNodes()
            .filter { it.id == label.id || (it.box().top < row.bottom && it.box().bottom > row.top) }
            .minByOrNull { kotlin.math.abs(it.box().center.y - row.center.y) } ?: error("no switch beside \"${label.config.getOrNull(SemanticsProperties.Text)?.firstOrNull() ?: ""}\"")
        return compose.onNode(SemanticsMatcher("node ${switch.id}") { it.id == switch.id })
    }

    /** Swipes the screen's main scrolling list by about a screen: [direction] 1 shows what is below. */
    private fun scroll(direction: Float) {
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).fetchSemanticsNodes()
            .filter { SemanticsActions.ScrollBy in it.config }.maxByOrNull { it.boundsInRoot.height * it.boundsInRoot.width }
            ?: error("nothing on screen scrolls")
        compose.onNode(SemanticsMatcher("node ${list.id}") { it.id == list.id })
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, direction * list.boundsInRoot.height * 0.8f) }
    }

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
        // Each window (the screen, then any sheet or popup over it) top to bottom, in its own coordinates.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            if (i > 0) println("  [over it]")
            val nodes = mutableListOf<SemanticsNode>()
            fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
            walk(root)
            // What is on screen: nodes scrolled or clipped out of view have no bounds left.
            val lines = nodes.filter { !it.boundsInRoot.isEmpty }.sortedWith(compareBy({ it.boundsInRoot.top.toInt() / 8 }, { it.boundsInRoot.left })).map { n ->
                val c = n.config
                n to buildList {
                    c.getOrNull(SemanticsProperties.EditableText)?.let { add("[field: $it]") }
                    c.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                    c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
                }.toMutableList()
            }
            // A switch's state goes on its row: after its own text, or after the first text beside it.
            lines.forEach { (n, parts) ->
                val state = n.config.getOrNull(SemanticsProperties.ToggleableState) ?: return@forEach
                val b = n.boundsInRoot
                val row = if (parts.isNotEmpty()) parts else lines.firstOrNull { (m, p) ->
                    p.isNotEmpty() && m.boundsInRoot.right <= b.left && m.boundsInRoot.top < b.bottom && m.boundsInRoot.bottom > b.top
                }?.second ?: parts
                row += if (state == ToggleableState.On) "[on]" else "[off]"
            }
            lines.forEach { (_, parts) -> if (parts.isNotEmpty()) println("  " + parts.joinToString(" ").replace('\n', ' ')) }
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
