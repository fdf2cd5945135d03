package com.briteria.dapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.briteria.dapp.ui.components.DappTab
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.PillTabBar
import com.briteria.dapp.ui.screens.HomeScreen
import com.briteria.dapp.ui.screens.RosterScreen
import com.briteria.dapp.ui.screens.StoreScreen
import com.briteria.dapp.ui.screens.TradeScreen
import com.briteria.dapp.ui.screens.YouScreen
import com.briteria.dapp.ui.theme.DappTheme
import com.briteria.dapp.ui.theme.DappType
import com.briteria.dapp.ui.theme.Palette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the whole Compose UI and turns launch and deep-link intents into state that the
 * composition reacts to.
 */
class MainActivity : ComponentActivity() {

    // Deep-link intents that should pop playback immediately.
    private val quickDapFlag = mutableStateOf(false)
    // Source tag of the intent that requested a quick dap ("widget" | "notification").
    private val quickDapSource = mutableStateOf("widget")
    // Pending tab to navigate to (from notification deep links)
    private val pendingTab = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge; keep the system bar icons light against the dark theme.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // Runs before setContent, so a quick-dap or tab request in the launch intent is already in
        // state for the first composition.
        handleIntent(intent)

        setContent {
            DappTheme {
                Root(
                    quickDap = quickDapFlag,
                    quickDapSource = quickDapSource,
                    pendingTab = pendingTab,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The Activity is reused here, so the same state objects are updated and the running
        // composition reacts without being rebuilt.
        handleIntent(intent)
    }

    /**
     * A request is only ever set here, never cleared. The screens clear each one once it is
     * handled. The quick-dap source is normalised to "notification" or "widget". Any other or
     * missing value becomes "widget".
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(DappApp.EXTRA_QUICK_DAP, false) == true) {
            quickDapFlag.value = true
            quickDapSource.value =
                if (intent.getStringExtra(DappApp.EXTRA_QUICK_DAP_SOURCE) == "notification") "notification"
                else "widget"
        }
        if (intent?.getBooleanExtra(DappApp.EXTRA_NAVIGATE_TO_TAB, false) == true) {
            // Set even when the target extra is missing. Null just means no tab switch.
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
    // Collects for the life of Root. Each new message replaces the one being shown.
    LaunchedEffect(Unit) { app.repo.toasts.collect { toast.value = it } }
    // Keyed on the message, so a different message restarts the 2.6 s timer. Re-sending an equal
    // string does not change the state, so the timer is not restarted.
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
                gateRoute(app, navController)
            }
            composable("onboarding") {
                onboardingRoute(navController)
            }
            composable("main") {
                MainScaffold(
                    onNavigate = { navController.navigate(it) },
                    quickDap = quickDap,
                    quickDapSource = quickDapSource,
                    pendingTab = pendingTab,
                )
            }
            // The source segment is one of "widget", "notification", "manual" or "preview" in this
            // file.
            composable("playback/{slug}/{source}") {
                playbackRoute(navController)
            }
            composable("dapper/{slug}") {
                dapperRoute(navController)
            }
            composable("wallet") {
                walletRoute(navController)
            }
            composable("records") {
                recordsRoute(navController)
            }
            composable("notifications") {
                notificationsRoute(navController)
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
                releasesRoute(navController)
            }
            composable("manifesto") {
                manifestoRoute(navController)
            }
        }

        // Lifted 96dp above the navigation-bar inset so it floats over the bottom of the screen.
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
                    style = DappType.Small,
                    color = Palette.textHi,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/** The five-tab shell: Home / Roster / Store / Trade / You. */
@Composable
private fun MainScaffold(
    onNavigate: (String) -> Unit,
    quickDap: MutableState<Boolean>,
    quickDapSource: MutableState<String>,
    pendingTab: MutableState<String?>,
) {
    val app = DappApp.instance
    val context = LocalContext.current
    // Saveable, so the selected tab survives configuration changes.
    var tab by rememberSaveable { mutableStateOf(DappTab.Home) }

    val rotation by app.repo.rotation.collectAsState()

    // Navigate to the correct tab (from shared pendingTab):
    LaunchedEffect(pendingTab.value) {
        // "roster" and "drops" both open Roster. Unknown values leave the tab as it is.
        when (pendingTab.value) {
            "roster" -> tab = DappTab.Roster
            "you" -> tab = DappTab.You
            "drops" -> tab = DappTab.Roster
            "store" -> tab = DappTab.Store
            "trade" -> tab = DappTab.Trade
        }
        // Clearing changes the key, so a later request for the same tab fires again. The rerun
        // with null matches nothing.
        pendingTab.value = null
    }

    // The widget and the notification both deep-link here.
    // Pop playback for whoever is on deck the moment the repository has content.
    LaunchedEffect(quickDap.value, rotation) {
        if (quickDap.value && rotation.isNotEmpty()) {
            // Cleared before navigating so it fires only once. It stays cleared even if no one is
            // on deck, and that request is not retried.
            quickDap.value = false
            val next = Repo.pickOnDeck(rotation)
            if (next != null) {
                onNavigate("playback/${next.dapper.slug}/${quickDapSource.value}")
            }
        }
    }

    // The shake-to-dap listener: mounted only while its toggle is on.
    val shakeEnabled = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { app.session.data.collect { shakeEnabled.value = it.shakeEnabled } }
    // Toggling the setting disposes the old detector, stopping it, before any new one starts.
    DisposableEffect(shakeEnabled.value) {
        var listener: ShakeDetector? = null
        if (shakeEnabled.value) {
            listener = ShakeDetector(context) {
                // Reads the rotation at shake time rather than the value captured at composition.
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
        when (tab) {
            DappTab.Home -> HomeScreen(
                onDap = { onNavigate("playback/$it/manual") },
                onAutoDap = { onNavigate("autodap") },
                onViewRoster = { tab = DappTab.Roster },
                onDrops = { tab = DappTab.Roster },
                onSettings = { onNavigate("notifications") },
                onWallet = { onNavigate("wallet") },
                onShakeDapToggle = { enabled ->
                    app.appScope.launch {
                        app.session.setShakeEnabled(enabled)
                        if (enabled && !app.shake.isEnabledNow(context)) {
                            app.shake.stop()
                            Auth.boot(app)
                        }
                        if (enabled) app.notifications.ensureChannelAndSchedule(context)
                    }
                },
                onManifesto = { onNavigate("manifesto") },
            )
            DappTab.Roster -> RosterScreen(
                onOpenDapper = { onNavigate("dapper/$it") },
                onOpenPreview = { onNavigate("playback/$it/preview") },
            )
            DappTab.Store -> StoreScreen(
                onDapper = { onNavigate("dapper/$it") },
            )
            DappTab.Trade -> TradeScreen(
                onSignIn = { onNavigate("signin") },
                onOpenSpot = { onNavigate("dapper/$it") },
            )
            DappTab.You -> YouScreen(
                onSignIn = { onNavigate("signin") },
                onPrestigeRecords = { onNavigate("records") },
                onWallet = { onNavigate("wallet") },
                onRoyaltyBooth = { onNavigate("booth") },
                onRoyaltySplit = { onNavigate("royalty") },
                onAutoDap = { onNavigate("autodap") },
                onSettings = { onNavigate("settings") },
            )
        }

        PillTabBar(
            selected = tab,
            dapLogo = painterResource(R.drawable.ic_tab_dapp),
            endIcons = mapOf(
                DappTab.Roster to Icons.Outlined.RecentActors,
                DappTab.Store to Icons.Outlined.ShoppingBag,
                DappTab.Trade to Icons.Outlined.SwapHoriz,
                DappTab.You to Icons.Outlined.Person,
            ),
            modifier = Modifier.align(Alignment.BottomCenter),
            onSelected = { tab = it },
        )
    }
}
