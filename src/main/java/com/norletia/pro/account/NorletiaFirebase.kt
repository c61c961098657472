package com.norletia.pro.account

import android.app.Activity
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.norletia.pro.license.Fs
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import kotlinx.coroutines.tasks.await

/**
 * Account / sync wiring.
 * The Firebase API key ships masked and is unmasked at runtime.
 * If the configuration is missing, every account feature degrades silently.
 */
object NorletiaFirebase {
    // XOR-decodes a hex string against a repeating pad.
    fun unmask(hex: String, pad: String): String {
        // Empty or odd-length input returns "" because there is no whole byte to decode. Non-hex
        // characters make toInt(16) throw NumberFormatException, and that is not caught here.
        if (hex.isEmpty() || hex.length % 2 != 0) return ""
        val bytes = ByteArray(hex.length / 2) {
            hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
        val out = ByteArray(bytes.size) { i ->
            (bytes[i].toInt() xor pad[i % pad.length].code xor (i * 13 and 0x7F)).toByte()
        }
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return String(out)
    }

    /**
     * The key is assembled from two halves, each unmasked with its own pad.
     */
    fun apiKey(): String =
        unmask("00320927094b3e023561032f551f3c646c5a70", "Norletia360-fb-a") +
            unmask("780d322d1b4a4437210b1732587b4e4460096277", "Norletia360-fb-b")

    // The app cannot exist without the configuration → degrade to limbo.
    val configured: Boolean
        get() = "00320927094b3e023561032f551f3c646c5a70".isNotEmpty() && "YOUR_FIREBASE_PROJECT_ID".isNotEmpty() &&
            "YOUR_FIREBASE_APP_ID".isNotEmpty()

    // Push (FCM) additionally needs the Firebase app id.
    val pushCapable: Boolean
        get() = configured && "YOUR_FIREBASE_APP_ID".isNotEmpty()

    // Native Google sign-in is gated by the Web OAuth 2.0 client id (the server
    // client id the Google token is issued for). Without it, short-circuit
    // BEFORE touching the Credential Manager/Google SDK.
    val googleSignInCapable: Boolean
        get() = configured && "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".isNotEmpty()

    // ==== Lazy, guarded init ====

    @Volatile private var app: FirebaseApp? = null

    // Reuses the default app if one exists, otherwise creates it; App Check is
    // installed best-effort. Any failure yields null.
    @Synchronized
    fun app(ctx: Context): FirebaseApp? {
        // Under @Synchronized, concurrent first callers initialise once. Later calls return here
        // without touching the config.
        app?.let { return it }
        if (!configured) return null
        return try {
            // initializeApp throws when a default app already exists, so an existing one is reused
            // first.
            val fapp = FirebaseApp.getApps(ctx).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
                ?: FirebaseApp.initializeApp(
                    ctx.applicationContext,
                    FirebaseOptions.Builder()
                        .setApiKey(apiKey())
                        .setApplicationId("YOUR_FIREBASE_APP_ID".ifEmpty { "YOUR_FIREBASE_APP_ID" })
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .setStorageBucket("YOUR_STORAGE_BUCKET")
                        .build(),
                )
            // App Check failure is swallowed so that init, and login, still succeed without it.
            try {
                FirebaseAppCheck.getInstance(fapp)
                    .installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
            } catch (_: Throwable) {
                // App Check off never blocks login
            }
            // Only a successful init is cached. A null result leaves app unset, so the next call
            // tries again.
            app = fapp
            fapp
        } catch (_: Throwable) {
            null // init failed → degrade silently
        }
    }

    /**
     * A failing FirebaseAuth.getInstance yields null, like a missing configuration.
     */
    fun auth(ctx: Context): FirebaseAuth? =
        app(ctx)?.let { try { FirebaseAuth.getInstance(it) } catch (_: Throwable) { null } }

    fun user(ctx: Context): FirebaseUser? = auth(ctx)?.currentUser

    // ==== Error mapping (end-user wording) ====

    fun message(t: Throwable): String {
        // Matching is case-insensitive and in order. An IllegalStateException mentioning "network"
        // gets the connection text, not its own message.
        val s = (t.message ?: "").lowercase()
        return when {
            "password is invalid" in s || "invalid_login_credentials" in s ||
                "incorrect" in s || ("credential" in s && "malformed" in s) ->
                "Wrong email or password."
            "no user record" in s || "user-not-found" in s -> "No account with this email."
            "already in use" in s -> "An account with this email already exists — log in instead."
            "badly formatted" in s || "invalid-email" in s -> "That email address doesn't look right."
            "weak" in s || "at least 6" in s -> "Choose a stronger password (at least 6 characters)."
            "network" in s || "timeout" in s || "unreachable" in s -> "No connection — try again."
            "recent" in s && "login" in s -> "For safety, log in again, then repeat this."
            // The project/sign-in method isn't provisioned — a console
            // problem, never a user typo.
            "operation is not allowed" in s || "configuration_not_found" in s ||
                "operation-not-allowed" in s ->
                "This sign-in method isn't enabled for Norletia yet."
            "too many" in s || "blocked" in s -> "Too many attempts — wait a little and try again."
            // Short, neutral one-liners surface verbatim, unless they mention
            // initialization, FirebaseApp or an API key.
            t is IllegalStateException &&
                t.message?.isNotBlank() == true &&
                (t.message?.length ?: 0) < 200 &&
                "initializ" !in s &&
                "firebaseapp" !in s &&
                "aiza" !in s -> t.message!!
            // Credential Manager / Google ID failures are never surfaced raw.
            t is GetCredentialCancellationException -> "Google sign-in was cancelled."
            t is NoCredentialException -> "No Google account was chosen — please try again."
            // This must stay below GetCredentialCancellationException and NoCredentialException,
            // which are its subclasses; the first matching branch wins.
            t is GetCredentialException -> "Google sign-in isn't available right now — please try again."
            else -> "That didn't work — please try again."
        }
    }

    // ==== Auth actions ====

    suspend fun signUp(ctx: Context, email: String, pass: String, name: String): FirebaseUser {
        // error() throws IllegalStateException. Its short message passes the verbatim branch of
        // message(), so the user sees this wording.
        val a = auth(ctx) ?: error("Account sign-in isn't configured in this build.")
        // The email is trimmed but the password is not, so spaces in a password count.
        val r = a.createUserWithEmailAndPassword(email.trim(), pass).await()
        val u = r.user ?: error("Sign-up failed")
        // The profile name and the verification email are best-effort. The created user is
        // returned even if both fail.
        if (name.isNotBlank()) {
            try { u.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name.trim()).build()).await() } catch (_: Throwable) {}
        }
        try { u.sendEmailVerification().await() } catch (_: Throwable) {}
        return u
    }

    suspend fun logIn(ctx: Context, email: String, pass: String): FirebaseUser {
        val a = auth(ctx) ?: error("Account sign-in isn't configured in this build.")
        return a.signInWithEmailAndPassword(email.trim(), pass).await().user ?: error("Login failed")
    }

    suspend fun resetPassword(ctx: Context, email: String) {
        // This short IllegalStateException is also shown verbatim by message().
        val a = auth(ctx) ?: error("not configured")
        a.sendPasswordResetEmail(email.trim()).await()
    }

    /**
     * Does nothing when no user is signed in.
     */
    suspend fun resendVerification(ctx: Context) { user(ctx)?.sendEmailVerification()?.await() }

    /**
     * Returns the user read again after the reload, or null if none.
     */
    suspend fun reload(ctx: Context): FirebaseUser? { user(ctx)?.reload()?.await(); return user(ctx) }

    suspend fun updateName(ctx: Context, name: String) {
        user(ctx)?.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name.trim()).build())?.await()
    }

    fun logOut(ctx: Context) { try { auth(ctx)?.signOut() } catch (_: Throwable) {} }

    /**
     * Returns false both when no one is signed in and for anonymous sessions.
     */
    fun signedIn(ctx: Context): Boolean = user(ctx)?.isAnonymous == false

    /**
     * In-app account deletion:
     *  1. cloud-sync data best-effort,
     *  2. delete the member doc via REST (still authenticated),
     *  3. THEN `user.delete()`,
     *  4. then hand off to [Fs.ensureUser] to re-anchor on a fresh identity.
     *
     * Throws if the Firebase Auth user can't be deleted (e.g.
     * [com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException]).
     * Does nothing when no user is signed in.
     */
    suspend fun deleteAccount(ctx: Context) {
        val u = user(ctx) ?: return
        // 1. cloud-sync data best-effort
        try { CloudSync.deleteAll(ctx) } catch (_: Throwable) {}
        // 2. wipe the member doc while the auth token is still live
        try {
            // This must run before u.delete(), while the user can still authenticate the REST
            // call. Afterwards the member doc would be left behind.
            Fs.call(ctx, "DELETE", "${Fs.base}/members/${u.uid}")
        } catch (_: Throwable) {}
        // 3. delete the Firebase Auth user. This is the only step whose
        //    failure is thrown to the caller.
        u.delete().await()
        // 4. re-anchor to a fresh identity.
        try { Fs.ensureUser(ctx) } catch (_: Throwable) {}
    }

    /** Deletes the account's cloud copy of bookmarks and settings. */
    suspend fun deleteCloudBackup(ctx: Context) = CloudSync.deleteAll(ctx)

    // ==== Outbound token forwarding ====

    suspend fun idToken(ctx: Context): String? =
        try { user(ctx)?.getIdToken(false)?.await()?.token } catch (_: Throwable) { null }

    /**
     * false returns the cached App Check token unless it has expired. Any failure yields null.
     */
    suspend fun appCheckToken(ctx: Context): String? =
        try { app(ctx)?.let { FirebaseAppCheck.getInstance(it).getAppCheckToken(false).await().token } }
        catch (_: Throwable) { null }

    // ==== Native Google sign-in ====
    // Credential Manager gets a Google ID token, exchanges it for a Firebase Auth
    // credential, then links it to an anonymous session (linkWithCredential — same
    // uid) or signs in directly. A GetCredentialCancellationException (user closed
    // the sheet) is rethrown as is. Throws on other failures.
    suspend fun googleSignIn(activity: Activity): FirebaseUser {
        val a = auth(activity) ?: error("Account sign-in isn't configured in this build.")
        // This is checked before CredentialManager.create, so an unconfigured build never reaches
        // the Credential Manager.
        if (!googleSignInCapable) error("Google sign-in needs the Web client ID (see Firebase setup).")
        val credentialManager = CredentialManager.create(activity)
        // Try the Google ID dialog first; fall back to the explicit
        // "Sign in with Google" account picker.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        // The fallback picker is tried only for non-cancel failures such as NoCredentialException.
        // Failures from the second getCredential propagate.
        val result = try {
            credentialManager.getCredential(activity, request)
        } catch (e: GetCredentialCancellationException) {
            // Rethrown so the caller can map it to "cancelled" instead of opening a second picker.
            throw e // user cancelled
        } catch (_: GetCredentialException) {
            // show the Google account picker
            val signIn = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
            credentialManager.getCredential(
                activity,
                GetCredentialRequest.Builder().addCredentialOption(signIn).build(),
            )
        }
        val cred = result.credential
        // Any other credential type, such as a password, is rejected here.
        if (cred !is CustomCredential ||
            cred.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) error("No Google account chosen")
        val googleToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
        // A Google ID token is enough for Firebase, so no access token is passed.
        val fbCred = GoogleAuthProvider.getCredential(googleToken, null)
        val existing = a.currentUser
        // Linking keeps the anonymous uid. A collision falls through to signInWithCredential
        // below, which switches to the Google account's uid.
        if (existing != null && existing.isAnonymous) {
            try {
                return existing.linkWithCredential(fbCred).await().user ?: error("Google sign-in failed")
            } catch (_: FirebaseAuthUserCollisionException) {
                // This Google account already has an account — sign in to it
                // directly. The anonymous session is abandoned.
            }
        }
        return a.signInWithCredential(fbCred).await().user ?: error("Google sign-in failed")
    }
}
