// Stand-in for the Firebase Auth REST server (identitytoolkit.googleapis.com/v1/accounts:*): accounts live in
// memory for the test run. Anonymous and email/password accounts work; Google sign-in is refused, as no Google ID
// token can be checked here.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike the real server, this one takes any non-blank key without checking it. Its ID tokens are
 * random UUIDs rather than signed JWTs. They never expire, though expiresIn says 3600. The refresh
 * token is made up and stored nowhere.
 */
object IdentityToolkit : StubHandler {
    class Account(val id: String) {
        var email: String? = null
        var password: String? = null
        var displayName: String? = null
        var photoUrl: String? = null
        var emailVerified = false
        /** Emails asked for (VERIFY_EMAIL, PASSWORD_RESET), newest last. */
        val sent = mutableListOf<String>()
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()

    /** The account an ID token was issued to, or null for an unknown token. */
    fun accountFor(idToken: String?): Account? = idToken?.let { tokens[it] }?.let { accounts[it] }

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    override fun handle(ex: HttpExchange) {
        val method = ex.requestURI.path.substringAfter("/v1/accounts:", "")
        if (ex.requestMethod != "POST" || method.isEmpty()) return ex.googleError(404, "Not Found", "NOT_FOUND")
        if (ex.query()["key"].isNullOrBlank())
            return ex.googleError(403, "Method doesn't allow unregistered callers. Please use an API Key.", "PERMISSION_DENIED")
        val b = ex.bodyJson()
        fun fail(code: String) = ex.googleError(400, code, "INVALID_ARGUMENT")
        when (method) {
            "signUp" -> {
                val email = b.optString("email")
                val a = Account(UUID.randomUUID().toString().replace("-", "").take(28))
                if (email.isNotEmpty()) {
                    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return fail("INVALID_EMAIL")
                    if (b.optString("password").length < 6) return fail("WEAK_PASSWORD : Password should be at least 6 characters")
                    if (byEmail(email) != null) return fail("EMAIL_EXISTS")
                    a.email = email; a.password = b.optString("password")
                }
                accounts[a.id] = a
                ex.json(200, session(a))
            }
            "signInWithPassword" -> {
                val a = byEmail(b.optString("email"))?.takeIf { it.password == b.optString("password") }
                    ?: return fail("INVALID_LOGIN_CREDENTIALS")
                ex.json(200, session(a).put("registered", true))
            }
            "lookup" -> {
                val a = accountFor(b.optString("idToken")) ?: return fail("INVALID_ID_TOKEN")
                ex.json(200, JSONObject().put("users", JSONArray().put(info(a))))
            }
            "update" -> {
                // Only displayName and photoUrl are taken. The email, password, oobCode and
                // deleteAttribute fields the real update accepts are ignored, so nothing here
                // turns emailVerified true.
                val a = accountFor(b.optString("idToken")) ?: return fail("INVALID_ID_TOKEN")
                if (b.has("displayName")) a.displayName = b.optString("displayName")
                if (b.has("photoUrl")) a.photoUrl = b.optString("photoUrl")
                ex.json(200, info(a).put("idToken", b.optString("idToken")))
            }
            "delete" -> {
                val a = accountFor(b.optString("idToken")) ?: return fail("INVALID_ID_TOKEN")
                accounts.remove(a.id); tokens.values.removeAll { it == a.id }
                ex.json(200, JSONObject())
            }
            "sendOobCode" -> {
                val type = b.optString("requestType")
                val a = when (type) {
                    "PASSWORD_RESET" -> byEmail(b.optString("email")) ?: return fail("EMAIL_NOT_FOUND")
                    "VERIFY_EMAIL" -> accountFor(b.optString("idToken")) ?: return fail("INVALID_ID_TOKEN")
                    else -> return fail("INVALID_REQ_TYPE")
                }
                // Unlike the real server, no mail goes out; the request type is only recorded in
                // sent.
                synchronized(a.sent) { a.sent += type }
                ex.json(200, JSONObject().put("email", a.email))
            }
            "signInWithIdp" -> fail("INVALID_IDP_RESPONSE : Google ID tokens can't be verified here")
            else -> ex.googleError(404, "Not Found", "NOT_FOUND")
        }
    }

    private fun session(a: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = a.id
        return JSONObject().put("localId", a.id).put("idToken", token).put("refreshToken", UUID.randomUUID().toString())
            .put("expiresIn", "3600").apply { a.email?.let { put("email", it) } }
    }

    private fun info(a: Account) = JSONObject().put("localId", a.id).put("emailVerified", a.emailVerified).apply {
        a.email?.let { put("email", it) }
        a.displayName?.let { put("displayName", it) }
        a.photoUrl?.let { put("photoUrl", it) }
        put("providerUserInfo", JSONArray().apply {
            if (a.password != null) put(JSONObject().put("providerId", "password").put("rawId", a.email).put("email", a.email))
        })
    }
}
