/*
 * Renders the sign-in screen, choosing between two layouts from the repo's authed flow: a
 * signed-in card with continue and sign-out, or the sign-in options. The options are Google
 * sign-in through Credential Manager, a browser fallback to the website's connect page, and
 * pairing with the console by a six-digit code. One busy state, created here and also handed to
 * the pairing card, keeps Google sign-in and pairing from running at once. Both paths report
 * through repo toasts and call onBack on success. The pair helper does the pairing request: it
 * checks busy and code length, sets busy, awaits the repo and then clears busy.
 */
package com.briteria.dapp.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.briteria.dapp.BuildConfig
import com.briteria.dapp.DappApp
import com.briteria.dapp.R
import com.briteria.dapp.data.Repo
import com.briteria.dapp.ui.components.GlassCard
import com.briteria.dapp.ui.components.Hairline
import com.briteria.dapp.ui.components.MagentaPill
import com.briteria.dapp.ui.components.StageBackground
import com.briteria.dapp.ui.theme.Palette
import com.briteria.dapp.ui.theme.Type
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(onBack: () -> Unit) {
    // The repo comes from the app-wide instance, so this screen shares auth state with every other
    // screen that reads it.
    val repo = DappApp.instance.repo
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Collecting authed as state makes the screen recompose when sign-in or sign-out changes it,
    // which swaps the layout below without any explicit navigation.
    val authed by repo.authed.collectAsState()
    val user by repo.user.collectAsState()
    // Held as states so the pairing card shares them; busy is also read here through the delegate.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The typed code lives here, above the pairing card, so the digits survive recomposition of
    // that card and pair can read them.
    val code = remember { mutableStateOf("") }

    StageBackground(centerFraction = .30f) {
        Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {

            // Only this flag picks the layout.
            if (authed) {
                ScreenHeader("Signed in", "The rotation follows you now.", onBack)
                Column(Modifier.padding(horizontal = 20.dp)) {
                    Spacer(Modifier.height(30.dp))
                    GlassCard(Modifier.fillMaxWidth(), corner = 22.dp) {
                        Column(Modifier.padding(22.dp)) {
                            Text("You're signed in", color = Palette.text,
                                style = Type.sub.copy(fontFamily = Type.soul, fontSize = 19.sp))
                            Spacer(Modifier.height(6.dp))
                            Text("Your rotation and numbers sync as you go.", color = Palette.dim, style = Type.sub)
                            Spacer(Modifier.height(22.dp))
                            // Already signed in, so Continue only leaves the screen.
                            MagentaPill("Continue") { onBack() }
                            Spacer(Modifier.height(12.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                Text(
                                    "Sign out",
                                    color = Palette.magenta,
                                    style = Type.sub.copy(fontFamily = Type.soul, fontWeight = FontWeight.Medium),
                                    modifier = Modifier.clickable {
                                        // Sign out (which shows its own toast) completes before
                                        // navigation, so leaving the screen never races the repo update.
                                        scope.launch {
                                            repo.signOut()
                                            onBack()
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            } else {
                // This branch shows while authed is false, including after a sign-out that leaves
                // the screen open.
                ScreenHeader("Sign in", "Optional. The daps work either way.", onBack)
                Column(Modifier.padding(horizontal = 20.dp)) {

                Spacer(Modifier.height(30.dp))

                // Google sign-in through Credential Manager; the returned ID token
                // is handed to the repo.
                Box(
                    Modifier.fillMaxWidth().height(54.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFFFFFF))
                        .border(1.dp, Color(0xFFDADCE0), CircleShape)
                        .clickable(enabled = !busy) {
                            // The enabled flag uses busy as read at composition, while this line
                            // reads the state when the tap happens, so a tap that lands before
                            // recomposition still can't start a second request.
                            if (busy) return@clickable
                            // Setting busy before launching switches the label to "Working…" and
                            // blocks pairing for the whole request.
                            busy = true
                            scope.launch {
                                try {
                                    val manager = CredentialManager.create(ctx)
                                    // The option is built with the web client ID from build
                                    // config. The ID token that comes back is issued for that
                                    // client.
                                    val option = GetSignInWithGoogleOption
                                        .Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID)
                                        .build()
                                    val req = GetCredentialRequest.Builder()
                                        .addCredentialOption(option).build()
                                    // This suspends until the user picks an account or the request
                                    // fails. Failures arrive as the exceptions handled below, not
                                    // as a return value.
                                    val res = manager.getCredential(ctx, req)
                                    val credential = res.credential
                                    // A Google ID token arrives as a CustomCredential tagged with
                                    // the Google ID token type; any other credential is rejected
                                    // with a toast and no sign-in.
                                    if (credential is CustomCredential &&
                                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    ) {
                                        val id = GoogleIdTokenCredential.createFrom(credential.data)
                                        // The repo returns null on success or an error message to
                                        // show, so one call decides between leaving the screen and
                                        // reporting the failure.
                                        val err = repo.signInWithGoogleToken(id.idToken)
                                        if (err == null) { repo.toast("Synced. Welcome back."); onBack() }
                                        else repo.toast(err)
                                    } else {
                                        repo.toast("Google sent something unexpected.")
                                    }
                                } catch (e: GetCredentialCancellationException) {
                                    // sheet dismissed - nothing to report
                                } catch (e: NoCredentialException) {
                                    // no usable Google credential here: finish on the web instead
                                    repo.toast("Google can't vouch for this install. Finishing on portal.example.")
                                    openSiteConnect(ctx)
                                } catch (e: GetCredentialException) {
                                    // Handles any other GetCredentialException. The cancellation
                                    // and no-credential cases are subclasses of it and must stay
                                    // in the earlier catch clauses, or they would fall into this
                                    // one.
                                    repo.toast("Google didn't answer here. Finishing on portal.example.")
                                    openSiteConnect(ctx)
                                } finally {
                                    // Runs on every path, including a dismissed sheet and a thrown
                                    // error, so the button always re-enables. On success this runs
                                    // after onBack has already been called.
                                    busy = false
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.ic_google_g), null, Modifier.size(20.dp))
                        Spacer(Modifier.size(12.dp))
                        // The label follows the shared flag, so it also reads "Working…" while a
                        // pairing request is running.
                        Text(
                            if (busy) "Working…" else "Sign in with Google",
                            color = Color(0xFF1F1F1F),
                            style = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Medium, fontSize = 16.sp),
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // The hint text itself is the link. Clipping to CircleShape before clickable keeps
                // the touch ripple inside a rounded shape.
                Text(
                    "Or sign in on portal.example and it hands you back here.",
                    color = Palette.muted, style = Type.sub, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clip(CircleShape)
                        .clickable { openSiteConnect(ctx) }
                        .padding(vertical = 8.dp),
                )

                Spacer(Modifier.height(18.dp))
                // The two hairlines take equal weights and share the width left over after the
                // label, so the label stays centred.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Hairline(Modifier.weight(1f))
                    Text("  or pair with the console  ", color = Palette.dim, style = Type.chipText)
                    Hairline(Modifier.weight(1f))
                }
                Spacer(Modifier.height(18.dp))

                // Pairing with the console using a six-digit code.
                // Google sign-in and pairing share one busy flag, so only one request can run at a
                // time.
                GlassCard(Modifier.fillMaxWidth(), corner = 20.dp) {
                    // The state objects are passed rather than their values, so a busy change made
                    // inside the card is seen by the Google button here, and the reverse.
                    SignInScreenPairingContent(scope, repo, onBack, code, busyState)
                }

                Spacer(Modifier.height(22.dp))
                Text(
                    "Email sign-in lives on portal.example for now. Google or a code gets you the same rotation.",
                    color = Palette.dim, style = Type.sub, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                )
                }
            }
        }
    }
}

/**
 * Opens the website's connect page in whatever app handles the URL. NEW_TASK lets this start from
 * a context that is not an Activity. runCatching drops any failure, for example when no app can
 * handle the link, so the tap then does nothing.
 */
private fun openSiteConnect(ctx: Context) {
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/connect/"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Starts a pairing request when allowed. busy is a snapshot passed by the caller, while setBusy
 * writes the shared state.
 */
internal fun pair(
    scope: CoroutineScope,
    busy: Boolean,
    code: String,
    repo: Repo,
    onBack: () -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    // The code is ignored when a request is already running or when it does not have exactly six
    // characters, for example "12345"; no toast is shown in that case. Only the length is checked
    // here, not whether the characters are digits.
    if (busy || code.length != 6) return
    setBusy(true)
    scope.launch {
        // The device model and app version go along with the code. "Android" is used when the
        // model is null.
        val err = repo.pairWithCode(code, Build.MODEL ?: "Android", BuildConfig.VERSION_NAME)
        setBusy(false)
        // busy is already cleared above, so success and failure both re-enable the controls.
        // Success toasts and navigates back, then return@launch skips the error toast.
        if (err == null) { repo.toast("Paired. The console sees this phone now."); onBack(); return@launch }
        repo.toast(err)
    }
}
