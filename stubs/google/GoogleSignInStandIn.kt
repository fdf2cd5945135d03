// Stand-in for Google sign-in on the device, which cannot be had here: a Credential Manager provider
// that answers every get-credential request with a Google ID-token credential for one stand-in account.
// The token is unsigned, `b64url(header).b64url(payload).`, carrying email/sub/name, which the account
// server stand-in (stubs/server) decodes at /api/auth/google-native. For tests and the start only:
// Robolectric's package manager names this class in a service's `androidx.credentials.CREDENTIAL_PROVIDER_KEY`
// meta-data ([install]), and androidx.credentials' CredentialProviderFactory builds it by reflection.
package stubs.google

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        const val EMAIL = "google.player@stand-in.local"
        const val NAME = "Google Player"
        const val SUB = "104200000000000000001"

        private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

        /** An unsigned JWT-style ID token for the stand-in account. */
        fun idToken(): String =
            b64("""{"alg":"none","typ":"JWT"}""") + "." +
                b64("""{"iss":"https://accounts.google.com","sub":"$SUB","email":"$EMAIL","email_verified":true,"name":"$NAME"}""") + "."

        /** Makes this the phone's credential provider: a service of the app's package naming it, no framework Credential Manager. */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName; name = "stubs.google.GoogleSignInService"
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
            })
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // GoogleIdTokenCredential is a CustomCredential of TYPE_GOOGLE_ID_TOKEN_CREDENTIAL with the bundle createFrom reads.
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idToken()).setDisplayName(NAME).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) { executor.execute { callback.onError(CreateCredentialUnsupportedException("stand-in")) } }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) { executor.execute { callback.onResult(null) } }
}
