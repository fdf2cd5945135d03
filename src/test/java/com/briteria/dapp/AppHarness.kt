package com.briteria.dapp

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Starts the app the way a user does, from a clean install. */
object AppHarness {
    val app: DappApp get() = ApplicationProvider.getApplicationContext()

    /**
     * The session store is a process-wide singleton, and Robolectric keeps one process for many
     * tests: clear what an earlier test left, as a fresh install would have nothing.
     */
    fun freshInstall() {
        runBlocking { app.session.edit { it.clear() }; app.session.seedGuestIfNeeded() }
        idle()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        intent.setClass(app, MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent).also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
