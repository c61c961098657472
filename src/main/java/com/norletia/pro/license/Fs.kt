/*
 * Sends authenticated Firestore REST requests and builds or reads Firestore's typed JSON values.
 * call is the single request path: it makes sure an anonymous Firebase user exists, fetches an ID
 * token and an optional App Check token, then runs the HTTP exchange on the IO dispatcher and
 * wraps the status and body in Res. get and commit build their URLs from root plus base. commit
 * also turns the returned commitTime into epoch millis through ts. The codec helpers make the
 * typed value maps that update packs into write objects for commit, and the field helpers read
 * them back out of fetched documents.
 */
package com.norletia.pro.license

import android.content.Context

import com.norletia.pro.account.NorletiaFirebase
import com.google.firebase.auth.FirebaseUser

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin Firestore REST client over an anonymous Firebase account. Every call
 * carries a Firebase ID token in `Authorization: Bearer …`.
 *
 * Failures never throw out of [call]: missing user/token or network errors
 * come back as a [Res] with code -1.
 */
object Fs {

    internal val root = "https://firestore.googleapis.com/v1/"
    val base = "projects/your-project-id/databases/(default)/documents"

    class Res(val code: Int, val body: String) {
        /**
         * Any 2xx code counts as ok, so a success with an empty body is ok while json() still
         * returns null.
         */
        val ok get() = code in 200..299
        /**
         * Returns null instead of throwing when the body is not a JSON object, such as the "no
         * user" text or an empty error body.
         */
        fun json(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()
    }

    /** Ensure the anonymous session exists. Returns the user, or null
     *  (offline/services-absent). */
    suspend fun ensureUser(ctx: Context): FirebaseUser? {
        val auth = NorletiaFirebase.auth(ctx) ?: return null
        // An existing session is reused, so sign-in runs only when no user is current.
        auth.currentUser?.let { return it }
        // A failed sign-in becomes null rather than an exception.
        return runCatching { auth.signInAnonymously().await().user }.getOrNull()
    }

    /** Raw authenticated REST call; [path] is appended to the REST root. */
    suspend fun call(ctx: Context, method: String, path: String, body: String? = null): Res =
        withContext(Dispatchers.IO) {
            // The user must exist before a token can be fetched. The returned user itself is not
            // needed here.
            ensureUser(ctx) ?: return@withContext Res(-1, "no user")
            val token = NorletiaFirebase.idToken(ctx) ?: return@withContext Res(-1, "no token")
            val appCheck = NorletiaFirebase.appCheckToken(ctx)
            val conn = URL(root + path).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 12_000; readTimeout = 15_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    // Attach the App Check token when one is available.
                    if (!appCheck.isNullOrBlank()) setRequestProperty("X-Firebase-AppCheck", appCheck)
                }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                // Non-2xx bodies come from errorStream, which can be null, and then the text is
                // empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val txt = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                Res(code, txt)
            } catch (e: Throwable) {
                // Any thrown error, including a connect timeout after 12 s or a read timeout after
                // 15 s, becomes code -1 with the exception's simple class name as the body.
                Res(-1, e.javaClass.simpleName)
            } finally {
                // Runs after both success and failure.
                conn.disconnect()
            }
        }

    suspend fun get(ctx: Context, docPath: String): Res = call(ctx, "GET", "$base/$docPath")

    /** Apply a batch of write JSONObjects. Returns the response together with
     *  the server commitTime millis, or null when the commit did not succeed. */
    suspend fun commit(ctx: Context, writes: JSONArray): Pair<Res, Long?> {
        val res = call(ctx, "POST", "$base:commit", JSONObject().put("writes", writes).toString())
        // commitTime is read only for 2xx responses. If it is missing or cannot be parsed, the
        // time is null as well.
        val commit = if (res.ok) res.json()?.optString("commitTime")?.let(::ts) else null
        return res to commit
    }

    // ── value codecs ────────────────────────────────────────────────────────
    fun name(docPath: String) = base + "/" + docPath
    fun s(v: String) = JSONObject().put("stringValue", v)
    /**
     * 64-bit integers travel as decimal strings, so 5 becomes "5".
     */
    fun i(v: Long) = JSONObject().put("integerValue", v.toString())
    fun b(v: Boolean) = JSONObject().put("booleanValue", v)
    /**
     * Instant prints ISO-8601 in UTC, so 0 becomes "1970-01-01T00:00:00Z".
     */
    fun t(ms: Long) = JSONObject().put("timestampValue", Instant.ofEpochMilli(ms).toString())
    fun ts(iso: String?): Long? = runCatching {
        iso?.takeIf { it.isNotBlank() }?.let { Instant.parse(it).toEpochMilli() }
    }.getOrNull()
    fun serverTime(field: String) = JSONObject().put("fieldPath", field).put("setToServerValue", "REQUEST_TIME")
    fun inc(field: String, by: Long) = JSONObject().put("fieldPath", field).put("increment", i(by))

    fun update(docPath: String, fields: JSONObject, mask: Boolean = true,
               transforms: List<JSONObject> = emptyList(), mustNotExist: Boolean = false): JSONObject {
        val w = JSONObject().put("update", JSONObject().put("name", name(docPath)).put("fields", fields))
        // The mask lists exactly the keys in fields, so other stored fields are left untouched.
        // Without the mask, the document is replaced by fields.
        if (mask) w.put("updateMask", JSONObject().put("fieldPaths", JSONArray(fields.keys().asSequence().toList())))
        if (transforms.isNotEmpty()) w.put("updateTransforms", JSONArray(transforms))
        // This precondition makes the commit fail if the document already exists.
        if (mustNotExist) w.put("currentDocument", JSONObject().put("exists", false))
        return w
    }

    // ── fields helpers ──────────────────────────────────────────────────────
    fun field(doc: JSONObject?, k: String): JSONObject? = doc?.optJSONObject("fields")?.optJSONObject(k)
    /**
     * The has check makes a missing key, or a value of another type, give null, while a stored
     * empty string stays "".
     */
    fun str(doc: JSONObject?, k: String): String? = field(doc, k)?.optString("stringValue")?.takeIf { field(doc, k)?.has("stringValue") == true }
    /**
     * A missing or non-boolean value reads as false.
     */
    fun bool(doc: JSONObject?, k: String): Boolean = field(doc, k)?.optBoolean("booleanValue") == true
    /**
     * A missing field gives ts(null), which is null.
     */
    fun time(doc: JSONObject?, k: String): Long? = field(doc, k)?.optString("timestampValue").let { ts(it) }
}
