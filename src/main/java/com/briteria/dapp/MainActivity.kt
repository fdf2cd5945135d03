/*
 * Turns launch intents into three pieces of Compose state that the activity owns: a quick-dap flag
 * with its source, and a pending tab. A pairing deep link is handled separately and opens a
 * confirmation dialog. Root hosts the NavHost, which starts at "splash", and lays a toast over it
 * that the repository feeds and that clears itself. MainScaffold is the tabbed shell: it reads and
 * clears pendingTab, turns quickDap into a playback route once the rotation has content, and keeps
 * a ShakeDetector running while its setting is on. onStart and onStop bracket a session for
 * telemetry.
 */
package com.briteria.dapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RecentActors
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.briteria.dapp.dap.ShakeDetector
import com.briteria.dapp.data.Repo
import com.briteria.dapp.system.UpdateManager
import com.briteria.dapp.ui.components.DappTab
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.PillTabBar
import com.briteria.dapp.ui.screens.HomeScreen
import com.briteria.dapp.ui.screens.RosterScreen
import com.briteria.dapp.ui.screens.StoreScreen
import com.briteria.dapp.ui.screens.TradeScreen
import com.briteria.dapp.ui.screens.YouScreen
import com.briteria.dapp.ui.theme.DappTheme
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** Set when an intent asks to open straight into a DAP. */
    private val quickDap = mutableStateOf(false)
    /**
     * The last path segment of the playback route; it stays "manual" unless an intent sets it to
     * "notification", "widget" or whatever the "dapp_source" extra carries.
     */
    private val quickDapSource = mutableStateOf("manual")
    /** A tab to switch to, taken from the launching intent. */
    private val pendingTab = mutableStateOf<String?>(null)

    /**
     * The elapsedRealtime value in milliseconds at the last onStart; zero means no session is
     * open, so onStop logs at most once per start.
     */
    private var sessionStartedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Edge-to-edge; keep the system bar icons light against the dark theme.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // A recreated activity (after a rotation, say) keeps its launch intent, which was handled already.
        if (savedInstanceState == null) consumeIntent(intent)
        // The states are passed in as objects rather than values, so later writes from onNewIntent
        // reach the running UI without recreating it.
        setContent {
            DappTheme { Root(quickDap = quickDap, quickDapSource = quickDapSource, pendingTab = pendingTab) }
        }
    }

    /**
     * Intents delivered to an activity that is already running take the same path, with no
     * savedInstanceState check.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeIntent(intent)
    }

    /**
     * Order matters: handleIntent runs first, so a "dapp_action" source and a "dapp_tab" value
     * written after it win over the extras it set. handleIntent may also write null into
     * pendingTab when the tab target extra is missing.
     */
    private fun consumeIntent(intent: Intent?) {
        handleIntent(intent)
        if (intent?.getStringExtra("dapp_action") == "dap_now") {
            quickDapSource.value = intent.getStringExtra("dapp_source") ?: "manual"
            quickDap.value = true
        }
        intent?.getStringExtra("dapp_tab")?.let { pendingTab.value = it }
        // Console pairing deep link: dappmeup://connect?code=XXXXXX
        intent?.data?.let { uri ->
            if (uri.scheme == "dappmeup" && uri.host == "connect") {
                // The code is uppercased, stripped to letters and digits, then cut to six, so
                // "ab-12 cd3x" becomes "AB12CD" and is accepted, while "ab1" becomes "AB1" and is
                // dropped without a dialog.
                val code = (uri.getQueryParameter("code") ?: "").uppercase()
                    .filter { it.isLetterOrDigit() }.take(6)
                if (code.length == 6) confirmPairing(code)
            }
        }
    }

    /** Asks before pairing, so a link opened from elsewhere cannot connect the phone on its own. */
    private fun confirmPairing(code: String) {
        // Pairing runs on the application scope, so it is not tied to this activity. A null error
        // means success; any non-null error string is shown as the toast instead.
        AlertDialog.Builder(this)
            .setTitle("Connect to console?")
            .setMessage("Pair this phone with the console showing code $code?")
            .setPositiveButton("Connect") { _, _ ->
                val app = DappApp.instance
                app.appScope.launch {
                    val err = app.repo.pairWithCode(code, Build.MODEL ?: "Android", BuildConfig.VERSION_NAME)
                    app.repo.toast(err ?: "Connected. The console sees this phone now.")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onStart() {
        super.onStart()
        // elapsedRealtime does not move when the wall clock changes, so the session length stays
        // correct. Each visible start refreshes, sends a heartbeat and flushes an app_open event.
        sessionStartedAt = SystemClock.elapsedRealtime()
        val app = DappApp.instance
        app.repo.refresh()
        app.repo.heartbeat(BuildConfig.VERSION_NAME)
        app.repo.telemetry.log("app_open")
        app.repo.telemetry.flush()
        UpdateManager.checkSoon(this)
    }

    override fun onStop() {
        super.onStop()
        // Integer division drops the remainder: 1999 ms logs 1 second and 999 ms logs nothing.
        // Resetting to zero stops a second onStop from logging again, while the flush runs every
        // time.
        if (sessionStartedAt > 0) {
            val seconds = (SystemClock.elapsedRealtime() - sessionStartedAt) / 1000
            if (seconds > 0) DappApp.instance.repo.telemetry.log("session_end", "seconds" to seconds.toString())
            sessionStartedAt = 0L
        }
        DappApp.instance.repo.telemetry.flush()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(DappApp.EXTRA_QUICK_DAP, false) == true) {
            quickDap.value = true
            // Only the exact value "notification" is kept; any other or missing source is recorded
            // as "widget".
            quickDapSource.value =
                if (intent.getStringExtra(DappApp.EXTRA_QUICK_DAP_SOURCE) == "notification") "notification"
                else "widget"
        }
        if (intent?.getBooleanExtra(DappApp.EXTRA_NAVIGATE_TO_TAB, false) == true) {
            pendingTab.value = intent.getStringExtra(DappApp.EXTRA_TAB_TARGET)
        }
    }
}

/** Top-level navigation router. */
@Composable
private fun Root(
    quickDap: MutableState<Boolean>,
    quickDapSource: MutableState<String>,
    pendingTab: MutableState<String?>,
) {
    val app = DappApp.instance
    val navController = rememberNavController()

    // Global transient toast from the repository; floats over any screen.
    val toast = remember { mutableStateOf<String?>(null) }
    // Collects for as long as Root is composed; each message replaces the one shown.
    LaunchedEffect(Unit) { app.repo.toasts.collect { toast.value = it } }
    // Keyed on the message, so a new message cancels the old timer and starts a fresh 2.6 s one.
    // The state compares by equality, so the same text arriving again does not restart the timer.
    LaunchedEffect(toast.value) {
        if (toast.value != null) { delay(2600); toast.value = null }
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = "splash",
        ) {
            composable("splash") {
                splashRoute(navController, quickDap)
            }
            composable("gate") {
                // Each of these calls returns a function that is invoked with the composable's
                // animation scope and its back stack entry.
                GateDestination(app, navController)(this, it)
            }
            composable("onboarding") {
                OnboardingDestination(navController)(this, it)
            }
            composable("main") {
                MainScaffold(
                    onNavigate = { navController.navigate(it) },
                    quickDap = quickDap,
                    quickDapSource = quickDapSource,
                    pendingTab = pendingTab,
                )
            }
            // The source segment is one of the values the shell builds: "manual", "preview" or the
            // quick-dap source.
            composable("playback/{slug}/{source}") {
                PlaybackDestination(navController)(this, it)
            }
            composable("dapper/{slug}") {
                DapperProfileDestination(navController)(this, it)
            }
            composable("wallet") {
                WalletDestination(navController)(this, it)
            }
            composable("records") {
                RecordsDestination(navController)(this, it)
            }
            composable("notifications") {
                NotificationsDestination(navController)(this, it)
            }
            composable("autodap") {
                autodapRoute(navController)
            }
            composable("signin") {
                signinRoute(navController)
            }
            composable("booth") {
                boothRoute(navController)
            }
            composable("royalty") {
                royaltyRoute(navController)
            }
            composable("settings") {
                settingsRoute(navController)
            }
            composable("releases") {
                ReleasesDestination(navController)(this, it)
            }
            composable("manifesto") {
                ManifestoDestination(navController)(this, it)
            }
        }

        // Placed after the NavHost in the Box, so it draws above every destination. The bottom
        // padding sits on top of the navigation bar inset.
        AnimatedVisibility(
            visible = toast.value != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 96.dp),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            GlassCard(
                corner = 999.dp,
                fill = Palette.cardTop,
            ) {
                Text(
                    text = toast.value.orEmpty(),
                    style = Type.sub,
                    color = Palette.text,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/** The five-tab shell: Home / Roster / Store / Trade / You. */
@Composable
internal fun MainScaffold(
    onNavigate: (String) -> Unit,
    quickDap: MutableState<Boolean>,
    quickDapSource: MutableState<String>,
    pendingTab: MutableState<String?>,
) {
    val app = DappApp.instance
    val context = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(DappTab.Home) }

    // Collected as state so the quick-dap effect below runs again when the rotation fills in.
    val rotation by app.repo.rotation.collectAsState()

    // Navigate to the correct tab (from shared pendingTab):
    LaunchedEffect(pendingTab.value) {
        // "drops" leads to the same tab as "roster", and unknown names leave the tab unchanged.
        // The value is cleared either way, so a later request for the same tab fires again, and
        // the rerun with null does nothing.
        when (pendingTab.value) {
            "roster" -> tab = DappTab.Roster
            "you" -> tab = DappTab.You
            "drops" -> tab = DappTab.Roster
            "store" -> tab = DappTab.Store
            "trade" -> tab = DappTab.Trade
        }
        pendingTab.value = null
    }

    // The widget and the notification both deep-link here.
    // Pop playback for whoever is on deck the moment the repository has content.
    LaunchedEffect(quickDap.value, rotation) {
        // If the request arrives before the rotation has loaded, nothing happens until a later
        // rotation makes this effect run again. The flag is cleared before navigating so a
        // recomposition cannot navigate twice. When pickOnDeck returns null, the request is
        // dropped.
        if (quickDap.value && rotation.isNotEmpty()) {
            quickDap.value = false
            val next = Repo.pickOnDeck(rotation)
            if (next != null) {
                onNavigate("playback/${next.dapper.slug}/${quickDapSource.value}")
            }
        }
    }

    // The shake-to-dap listener: mounted only while its toggle is on.
    val shakeEnabled = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { app.session.data.collect(ShakeEnabledCollector(shakeEnabled)) }
    // Keyed on the toggle: turning it off disposes and stops the detector, and turning it on
    // builds a new one. The callback reads rotation.value when a shake happens, not when the
    // detector is built.
    DisposableEffect(shakeEnabled.value) {
        var listener: ShakeDetector? = null
        if (shakeEnabled.value) {
            listener = ShakeDetector(context) {
                val next = Repo.pickOnDeck(app.repo.rotation.value)
                if (next != null) {
                    app.haptics.press()
                    onNavigate("playback/${next.dapper.slug}/manual")
                }
            }.also { it.start() }
        }
        onDispose { listener?.stop() }
    }

    Box(Modifier.fillMaxSize()) {
        // Only the selected tab's screen is composed. Home's swap and drops actions switch tabs
        // instead of navigating.
        when (tab) {
            DappTab.Home -> HomeScreen(
                onDap = { onNavigate("playback/$it/manual") },
                onAutoDap = { onNavigate("autodap") },
                onSwap = { tab = DappTab.Roster },
                onDrops = { tab = DappTab.Roster },
                onNotifications = { onNavigate("notifications") },
                onWallet = { onNavigate("wallet") },
                onToggleAuto = { on -> app.appScope.launch { applyAutoDap(app, context, on, onNavigate) } },
                onManifesto = { onNavigate("manifesto") },
            )
            DappTab.Roster -> RosterScreen(
                onDapper = { onNavigate("dapper/$it") },
                onPreview = { onNavigate("playback/$it/preview") },
            )
            DappTab.Store -> StoreScreen(
                onDapper = { onNavigate("dapper/$it") },
            )
            DappTab.Trade -> TradeScreen(
                onSignIn = { onNavigate("signin") },
                onDapper = { onNavigate("dapper/$it") },
            )
            DappTab.You -> YouScreen(
                onSignIn = { onNavigate("signin") },
                onRecords = { onNavigate("records") },
                onWallet = { onNavigate("wallet") },
                onBooth = { onNavigate("booth") },
                onRoyalty = { onNavigate("royalty") },
                onAutoDap = { onNavigate("autodap") },
                onSettings = { onNavigate("settings") },
            )
        }

        // Drawn after the screen content, so it sits above it at the bottom. Selecting a tab only
        // changes local state and pushes no route.
        PillTabBar(
            current = tab,
            homeIcon = painterResource(R.drawable.ic_tab_dapp),
            icons = mapOf(
                DappTab.Roster to Icons.Outlined.RecentActors,
                DappTab.Store to Icons.Outlined.ShoppingBag,
                DappTab.Trade to Icons.Outlined.SwapHoriz,
                DappTab.You to Icons.Outlined.Person,
            ),
            modifier = Modifier.align(Alignment.BottomCenter),
            onSelect = { tab = it },
        )
    }
}
