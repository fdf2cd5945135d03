package com.briteria.dapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.briteria.dapp.system.UpdateManager
import com.briteria.dapp.ui.theme.DappTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** Set when an intent asks to open straight into a DAP. */
    private val quickDap = mutableStateOf(false)
    private val quickDapSource = mutableStateOf("manual")
    /** A tab to switch to, taken from the launching intent. */
    private val pendingTab = mutableStateOf<String?>(null)

    private var sessionStartedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        consumeIntent(intent)
        setContent {
            DappTheme { Root(quickDap = quickDap, quickDapSource = quickDapSource, pendingTab = pendingTab) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeIntent(intent)
    }

    private fun consumeIntent(intent: Intent?) {
        // The source is set before the flag, so whatever reacts to the flag reads the matching
        // source.
        if (intent?.getStringExtra("dapp_action") == "dap_now") {
            quickDapSource.value = intent.getStringExtra("dapp_source") ?: "manual"
            quickDap.value = true
        }
        // Overwritten only when the intent names a tab, so an intent without one leaves an earlier
        // pending tab in place.
        intent?.getStringExtra("dapp_tab")?.let { pendingTab.value = it }
        // Console pairing deep link: dappmeup://connect?code=XXXXXX
        intent?.data?.let { uri ->
            if (uri.scheme == "dappmeup" && uri.host == "connect") {
                // Normalised before checking: "ab-12 cd9" becomes "AB12CD".
                val code = (uri.getQueryParameter("code") ?: "").uppercase()
                    .filter { it.isLetterOrDigit() }.take(6)
                // Codes with fewer than six usable characters are dropped without a prompt.
                if (code.length == 6) confirmPairing(code)
            }
        }
    }

    /** Asks before pairing, so a link opened from elsewhere cannot connect the phone on its own. */
    private fun confirmPairing(code: String) {
        AlertDialog.Builder(this)
            .setTitle("Connect to console?")
            .setMessage("Pair this phone with the console showing code $code?")
            .setPositiveButton("Connect") { _, _ ->
                val app = DappApp.instance
                app.appScope.launch {
                    val err = app.repo.pairWithCode(code, Build.MODEL ?: "Android", "1.3.0")
                    app.repo.toast(err ?: "Connected. The console sees this phone now.")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onStart() {
        super.onStart()
        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the session length.
        sessionStartedAt = SystemClock.elapsedRealtime()
        val app = DappApp.instance
        app.repo.refresh()
        app.repo.heartbeat("1.3.0")
        app.repo.telemetry.log("app_open")
        app.repo.telemetry.flush()
        UpdateManager.checkSoon(this)
    }

    override fun onStop() {
        super.onStop()
        // Reset to zero afterwards, so a second onStop without an onStart logs nothing twice.
        if (sessionStartedAt > 0) {
            // Whole seconds by integer division: 2500 ms gives 2, and sessions under a second are
            // not logged.
            val seconds = (SystemClock.elapsedRealtime() - sessionStartedAt) / 1000
            if (seconds > 0) DappApp.instance.repo.telemetry.log("session_end", "seconds" to seconds.toString())
            sessionStartedAt = 0L
        }
        DappApp.instance.repo.telemetry.flush()
    }
}
