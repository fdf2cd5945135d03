/*
 * Keeps a LaughEngine listening in a foreground service and turns its verdicts into daps or held
 * fire. onCreate posts the ongoing notification and builds the engine with publish as its
 * live-state callback and a verdict callback that hops onto the main-thread scope. It then follows
 * the session settings and the trainingPause flag for as long as the service lives. Live state
 * lands in companion StateFlows that outlive any one instance, so the screen reads them without
 * binding. onDestroy cancels the scope, releases the engine and resets the flows.
 */
package com.briteria.dapp.autodap

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.briteria.dapp.DappApp
import com.briteria.dapp.R
import com.briteria.dapp.data.LocalCatalog
import com.briteria.dapp.data.Repo
import com.briteria.dapp.data.Session
import com.briteria.dapp.data.lenientJson
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Auto Dap's foreground listener. Runs a [LaughEngine] with the saved sensitivity and laugh
 * profile and publishes its live state for the screen. A solo laugh daps for the user with the
 * on-deck dapper; a room laugh holds fire. Nothing fires in quiet hours or while training pauses it.
 */
class AutoDapService : Service() {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; Main keeps the setting
     * fields and onVerdict on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var engine: LaughEngine? = null
    /**
     * Copied from the session by the collector in onCreate; these defaults hold until its first
     * value arrives.
     */
    private var roomMode = "social"
    private var quietHours: String? = null
    private var silent = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)
        // Two-argument form: the manifest declares no microphone service type with this build's aapt.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_LISTENING)
                .setSmallIcon(R.drawable.ic_stat_dap)
                .setContentTitle("Auto Dap is listening")
                .setContentText("It daps when you laugh alone. Your voice never leaves the phone.")
                .setOngoing(true)
                .build(),
        )
        // Each verdict is launched on the scope, so onVerdict reads the setting fields on the same
        // dispatcher the collector writes them on.
        val eng = LaughEngine(this, ::publish) { v -> scope.launch { onVerdict(v) } }
        engine = eng
        // Settings changed on the screen reach the running engine.
        scope.launch {
            DappApp.instance.session.data.collect { p ->
                eng.sensitivity = p[Session.K.autoSensitivity] ?: 5
                // A stored profile that fails to decode becomes null instead of ending the
                // collector.
                eng.profile = p[Session.K.laughProfile]?.let {
                    runCatching { lenientJson.decodeFromString(LaughEngine.Profile.serializer(), it) }.getOrNull()
                }
                roomMode = p[Session.K.autoRoomMode] ?: "social"
                quietHours = p[Session.K.autoQuietHours]
                silent = p[Session.K.silentDap] == true
            }
        }
        // Training needs the mic: the engine stops while it runs and listens again after.
        scope.launch { trainingPause.collect { if (it) eng.stop() else eng.start() } }
    }

    override fun onDestroy() {
        // Cancelling first stops both collectors, so the training flag can no longer restart the
        // released engine, and later verdicts launch nothing.
        scope.cancel()
        engine?.release()
        engine = null
        // Only armed and level are reset; the other flows keep their last values for the screen.
        _armed.value = false
        _level.value = 0f
        super.onDestroy()
    }

    private fun publish(s: LaughEngine.LiveState) {
        _armed.value = s.listening
        _level.value = s.level
        _laughRead.value = s.laugh
        // The flow holds no null, so an empty heard reading shows as an empty string.
        _heard.value = s.heard ?: ""
        _peak.value = s.peak
        _needed.value = s.needed
    }

    private fun onVerdict(v: LaughEngine.Verdict) {
        // Checked when the verdict arrives, so a verdict raised just as training began is still
        // dropped.
        if (trainingPause.value || inQuietHours(quietHours)) return
        val app = DappApp.instance
        val repo = app.repo
        when (v) {
            is LaughEngine.Verdict.SoloLaugh -> {
                repo.soloLaughDetected(v.confidence)
                // With no dapper on deck nothing plays, but the solo laugh is already recorded
                // above.
                val dapper = Repo.pickOnDeck(repo.rotation.value)?.dapper
                if (dapper == null) { event("A solo laugh, but nobody is on deck."); return }
                app.playerHolder.play(LocalCatalog.clipAsset(dapper.slug), silent)
                app.haptics.signature(dapper.tier)
                repo.dapServed(dapper, "auto", roomMode, v.confidence)
                event("Solo laugh. ${dapper.name} dapped for you.")
            }
            is LaughEngine.Verdict.RoomLaugh -> {
                repo.heldFire(v.confidence)
                event("The room laughed too. Held fire.")
            }
        }
    }

    private fun event(text: String) {
        _lastEvent.value = text
        _lastEventAt.value = System.currentTimeMillis()
    }

    companion object {
        private const val CHANNEL_LISTENING = "autodap"
        private const val NOTIFICATION_ID = 4207

        /**
         * Companion-level flows survive the service being destroyed and started again.
         */
        private val _armed = MutableStateFlow(false)
        val armed: StateFlow<Boolean> = _armed.asStateFlow()
        private val _level = MutableStateFlow(0f)
        val level: StateFlow<Float> = _level.asStateFlow()
        private val _laughRead = MutableStateFlow(0f)
        val laughRead: StateFlow<Float> = _laughRead.asStateFlow()
        private val _heard = MutableStateFlow("")
        val heard: StateFlow<String> = _heard.asStateFlow()
        private val _peak = MutableStateFlow(0f)
        val peak: StateFlow<Float> = _peak.asStateFlow()
        private val _needed = MutableStateFlow(0f)
        val needed: StateFlow<Float> = _needed.asStateFlow()
        private val _lastEvent = MutableStateFlow("")
        val lastEvent: StateFlow<String> = _lastEvent.asStateFlow()
        private val _lastEventAt = MutableStateFlow(0L)
        val lastEventAt: StateFlow<Long> = _lastEventAt.asStateFlow()

        /** Set by the screen while it trains a laugh profile. */
        val trainingPause = MutableStateFlow(false)

        fun start(context: Context) {
            // Android expects startForeground soon after this call, which onCreate does first
            // thing.
            context.startForegroundService(Intent(context, AutoDapService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AutoDapService::class.java))
        }

        /**
         * Called from onCreate each time; creating a channel whose id already exists does not add
         * a second one.
         */
        fun ensureChannels(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_LISTENING, "Auto Dap", NotificationManager.IMPORTANCE_LOW),
            )
        }

        /** True inside a "HH:MM-HH:MM" window such as "22:00-08:00", which wraps past midnight. */
        private fun inQuietHours(spec: String?): Boolean {
            // Each side becomes minutes past midnight, and missing minutes count as 0:
            // "22:00-08:00" gives from 1320 and to 480. A side that does not parse is dropped, so
            // anything but exactly two sides answers false.
            val (from, to) = spec?.split("-")?.mapNotNull { t ->
                t.trim().split(":").let { p -> p[0].toIntOrNull()?.let { h -> h * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0) } }
            }?.takeIf { it.size == 2 } ?: return false
            val c = Calendar.getInstance()
            val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
            // For 1320 to 480 the window wraps: 23:30 (1410) is inside and 09:00 (540) is not.
            // Equal ends make an empty range and are never quiet.
            return if (from <= to) now in from until to else now >= from || now < to
        }
    }
}
