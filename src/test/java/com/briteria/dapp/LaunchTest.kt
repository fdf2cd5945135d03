/*
 * Checks that the manifest's application class starts, that a fresh install opens on the splash,
 * and that generated resource ids resolve to a drawable and a font.
 */
package com.briteria.dapp

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun appStartsFromItsManifestAndShowsTheSplash() {
        // The application instance is built from the manifest, so it must be a DappApp.
        assertTrue(AppHarness.app is DappApp)
        AppHarness.freshInstall()
        AppHarness.launch()
        compose.onNodeWithText("THE ONLY APP THAT GIVES YOU DAPS").assertExists()
    }

    @Test fun drawableAndFontLoadByTheIdsInRJava() {
        val app = AppHarness.app
        // Non-null results show that the R ids map to resources packaged with the app.
        assertNotNull(app.getDrawable(R.drawable.ic_dapp_fist))
        assertNotNull(ResourcesCompat.getFont(app, R.font.archivo_variable))
    }
}
