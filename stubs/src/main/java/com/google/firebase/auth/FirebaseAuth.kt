// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no registry here serves: the members the
// app calls, talking to the Firebase Auth REST API (identitytoolkit.googleapis.com, accounts:*) with the app's
// API key. Nobody is signed in at start; without a reachable server every sign-in fails with a network error.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

interface UserInfo {
    val uid: String
    val providerId: String
    val displayName: String?
    val email: String?
    val photoUrl: Uri?
}

interface AuthResult { val user: FirebaseUser? }

class GetTokenResult(val token: String?)

abstract class AuthCredential(val provider: String) {
    val signInMethod: String get() = provider
    /** The `postBody` of accounts:signInWithIdp. */
    internal abstract fun postBody(): String
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = object : AuthCredential(PROVIDER_ID) {
        override fun postBody() = listOfNotNull(
            idToken?.let { "id_token=" + URLEncoder.encode(it, "UTF-8") },
            accessToken?.let { "access_token=" + URLEncoder.encode(it, "UTF-8") },
            "providerId=$PROVIDER_ID",
        ).joinToString("&")
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {
    class Builder {
        private var name: String? = null
        private var photo: Uri? = null
        fun setDisplayName(displayName: String?) = apply { name = displayName }
        fun setPhotoUri(photoUri: Uri?) = apply { photo = photoUri }
        fun build() = UserProfileChangeRequest(name, photo)
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, override val uid: String) : UserInfo {
    @Volatile internal var idToken: String = ""
    override val providerId = "firebase"
    override var displayName: String? = null; private set
    override var email: String? = null; private set
    override var photoUrl: Uri? = null; private set
    var isEmailVerified = false; private set
    var providerData: List<UserInfo> = emptyList(); private set
    val isAnonymous: Boolean get() = providerData.isEmpty() && email.isNullOrEmpty()

    internal fun read(o: JSONObject) {
        o.optString("idToken").takeIf { it.isNotEmpty() }?.let { idToken = it }
        if (o.has("email")) email = o.optString("email")
        if (o.has("displayName")) displayName = o.optString("displayName")
        if (o.has("photoUrl")) photoUrl = Uri.parse(o.optString("photoUrl"))
        if (o.has("emailVerified")) isEmailVerified = o.optBoolean("emailVerified")
        o.optJSONArray("providerUserInfo")?.let { a ->
            providerData = (0 until a.length()).map { i ->
                val p = a.getJSONObject(i)
                object : UserInfo {
                    override val uid = p.optString("rawId", p.optString("federatedId"))
                    override val providerId = p.optString("providerId")
                    override val displayName = p.optString("displayName").ifEmpty { null }
                    override val email = p.optString("email").ifEmpty { null }
                    override val photoUrl = p.optString("photoUrl").ifEmpty { null }?.let(Uri::parse)
                }
            }
        }
    }

    /**
     * Ignores forceRefresh and returns the ID token kept from the last sign-in or account read,
     * which may be empty or expired; the library's getIdToken gets a fresh token from the secure
     * token service when the token has expired or a refresh is forced.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = auth.task { GetTokenResult(idToken) }

    /** Reads the account again (accounts:lookup). */
    fun reload(): Task<Void?> = auth.task { auth.lookup(this); null }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> = auth.task {
        val body = JSONObject().put("idToken", idToken).put("returnSecureToken", true)
        // Here a null name or photo leaves that field unchanged, whereas in the library a builder
        // value set explicitly to null removes it from the profile.
        request.displayName?.let { body.put("displayName", it) }
        request.photoUri?.let { body.put("photoUrl", it.toString()) }
        read(auth.post("update", body)); null
    }

    fun sendEmailVerification(): Task<Void?> = auth.task {
        auth.post("sendOobCode", JSONObject().put("requestType", "VERIFY_EMAIL").put("idToken", idToken)); null
    }

    fun delete(): Task<Void?> = auth.task {
        auth.post("delete", JSONObject().put("idToken", idToken))
        auth.signedOut(this); null
    }

    /** Links [credential] to this account, keeping its uid. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.task {
        auth.idp(credential, idToken)
    }
}

class FirebaseAuth private constructor(private val app: FirebaseApp) {
    @Volatile var currentUser: FirebaseUser? = null; private set

    // Empty strings are refused before any request, as the library's own argument checks do.
    private fun notEmpty(vararg s: String) = require(s.none { it.isEmpty() }) { "Given String is empty or null" }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = notEmpty(email, password).let { task {
        signedIn(post("signUp", JSONObject().put("email", email).put("password", password).put("returnSecureToken", true)))
    } }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = notEmpty(email, password).let { task {
        signedIn(post("signInWithPassword", JSONObject().put("email", email).put("password", password).put("returnSecureToken", true)))
    } }

    fun signInAnonymously(): Task<AuthResult> = task {
        currentUser?.takeIf { it.isAnonymous }?.let { u -> result(u) }
            ?: signedIn(post("signUp", JSONObject().put("returnSecureToken", true)))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task { idp(credential, null) }

    fun sendPasswordResetEmail(email: String): Task<Void?> = notEmpty(email).let { task {
        post("sendOobCode", JSONObject().put("requestType", "PASSWORD_RESET").put("email", email)); null
    } }

    /**
     * Only clears the user held in memory; the library also clears the persisted user and notifies
     * its auth state and ID token listeners.
     */
    fun signOut() { currentUser = null }

    internal fun signedOut(u: FirebaseUser) { if (currentUser === u) currentUser = null }

    internal fun idp(credential: AuthCredential, linkTo: String?): AuthResult {
        val body = JSONObject().put("postBody", credential.postBody()).put("requestUri", "http://localhost")
            .put("returnIdpCredential", true).put("returnSecureToken", true)
        linkTo?.let { body.put("idToken", it) }
        return signedIn(post("signInWithIdp", body))
    }

    private fun signedIn(o: JSONObject): AuthResult {
        val id = o.optString("localId").ifEmpty { throw FirebaseAuthException("ERROR_INTERNAL_ERROR", "An internal error has occurred.") }
        val u = currentUser?.takeIf { it.uid == id } ?: FirebaseUser(this, id)
        u.read(o)
        lookup(u)
        currentUser = u
        return result(u)
    }

    private fun result(u: FirebaseUser) = object : AuthResult { override val user = u }

    internal fun lookup(u: FirebaseUser) {
        val users: JSONArray? = post("lookup", JSONObject().put("idToken", u.idToken)).optJSONArray("users")
        val me = users?.optJSONObject(0) ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND",
            "There is no user record corresponding to this identifier. The user may have been deleted.")
        u.read(me)
    }

    /** One accounts:[method] call; a REST error becomes the exception the SDK would throw. */
    internal fun post(method: String, body: JSONObject): JSONObject {
        val key = URLEncoder.encode(app.options.apiKey, "UTF-8")
        val c = URL("https://identitytoolkit.googleapis.com/v1/accounts:$method?key=$key").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.connectTimeout = 12_000; c.readTimeout = 15_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            val txt = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val o = runCatching { JSONObject(txt) }.getOrElse { JSONObject() }
            if (code in 200..299) return o
            throw error(o.optJSONObject("error")?.optString("message").orEmpty().ifEmpty { "HTTP $code" })
        } catch (e: IOException) {
            throw FirebaseNetworkException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.")
        } finally {
            c.disconnect()
        }
    }

    private fun error(rest: String): FirebaseAuthException {
        // The server's code may carry detail after " : ", e.g. "WEAK_PASSWORD : Password should be at least 6 characters".
        val code = rest.substringBefore(" : ").trim()
        val text = when (code) {
            "EMAIL_EXISTS" -> "The email address is already in use by another account."
            "CREDENTIAL_ALREADY_IN_USE", "FEDERATED_USER_ID_ALREADY_LINKED" -> "This credential is already associated with a different user account."
            "EMAIL_NOT_FOUND", "USER_NOT_FOUND" -> "There is no user record corresponding to this identifier. The user may have been deleted."
            "INVALID_PASSWORD" -> "The password is invalid or the user does not have a password."
            "INVALID_EMAIL" -> "The email address is badly formatted."
            "OPERATION_NOT_ALLOWED" -> "This operation is not allowed. You must enable this service in the console."
            "TOO_MANY_ATTEMPTS_TRY_LATER" -> "We have blocked all requests from this device due to unusual activity. Try again later."
            else -> rest
        }
        // Only the collision codes get their own exception class here, and errorCode is ERROR_
        // plus the REST code, e.g. ERROR_EMAIL_EXISTS or ERROR_INVALID_PASSWORD; the library maps
        // these to its own codes, such as ERROR_EMAIL_ALREADY_IN_USE and ERROR_WRONG_PASSWORD, and
        // throws subclasses such as FirebaseAuthInvalidCredentialsException for the others.
        return if (code in setOf("EMAIL_EXISTS", "CREDENTIAL_ALREADY_IN_USE", "FEDERATED_USER_ID_ALREADY_LINKED"))
            FirebaseAuthUserCollisionException("ERROR_$code", text) else FirebaseAuthException("ERROR_$code", text)
    }

    internal fun <T> task(block: () -> T): Task<T> = Tasks.call(pool, Callable { block() })

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseAuth>()
        private val pool = Executors.newCachedThreadPool { r -> Thread(r, "firebase-auth").apply { isDaemon = true } }

        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth(app) }
        @JvmStatic fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())
    }
}
