package com.norletia.pro.shop

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.norletia.pro.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Admin config — features can be disabled, or the app restricted to a safe scope, by the
 * admin config JSON. Sources are tried in order: Firestore, the admin app's provider
 * (content://com.norletia.pro.control.admin/config), a local file and finally the cached
 * remote URL. The last good JSON is cached in shared preferences.
 */
object AdminConfigRepository {

    private const val PREFS = "norletia_admin_config"
    private const val KEY_JSON = "json"

    // feature keys in the admin config
    const val TOR = "tor"
    const val TORRENT = "torrent"
    const val DOWNLOADS = "downloads"
    const val INCOGNITO = "incognito"
    const val FILE_DROP = "file_drop"
    const val AI = "ai"
    const val VIDEO_DL = "video_dl"
    const val LIVE_TV = "livetv"
    const val LIVE_TV_ADULT = "livetv_adult"
    const val TEMPMAIL = "tempmail"
    const val CAST = "cast"
    const val MUSIC_PRO = "music_pro"
    const val SHOP = "shop"
    const val VPN = "vpn"
    const val SCAN3D = "scan3d"
    const val MINI_APPS = "mini_apps"

    // features turned off while safe mode is forced
    private val SAFE_SCOPE = setOf(TOR, TORRENT, INCOGNITO, LIVE_TV_ADULT)

    val version: MutableIntState = mutableIntStateOf(0)   // bumps on change → recompose
    @Volatile
    private var disabled = setOf<String>()
    @Volatile
    var forceSafe = false;private set

    @Volatile
    private var lastRefresh = 0L

    fun enabled(key: String): Boolean {
        if (disabled.contains(key)) return false
        if (forceSafe && SAFE_SCOPE.contains(key)) return false
        return true
    }

    fun menuAllowed(label: String): Boolean = when (label) {
        "Tor tab" -> enabled(TOR)
        "Torrent tab" -> enabled(TORRENT)
        "Container tab" -> enabled(INCOGNITO)
        "Drop files" -> enabled(FILE_DROP)
        "Ask NorleTia", "Research" -> enabled(AI)
        "Media" -> enabled(VIDEO_DL)
        "Live TV" -> enabled(LIVE_TV)
        "Temp mail" -> enabled(TEMPMAIL)
        "Cast" -> enabled(CAST)
        "NorleTia Music Pro" -> enabled(MUSIC_PRO)
        "Shop", "Track price" -> enabled(SHOP)
        "VPN" -> enabled(VPN)
        "NXT 3D Gallery" -> enabled(SCAN3D)
        "Downloads", "Save page", "Save all images" -> enabled(DOWNLOADS)
        "Mini Apps" -> enabled(MINI_APPS)
        else -> true
    }

    /** Throttled async refresh (at most once per 15 s). */
    fun refreshAsync(context: Context) {
        val app = context.applicationContext
        // load cache once so it's instant before the network answers
        if (version.intValue == 0) runCatching {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null)?.let { apply(it) }
        }
        val uptime = SystemClock.uptimeMillis()
        if (lastRefresh != 0L && uptime - lastRefresh < 15_000L) return
        lastRefresh = uptime
        Thread({ runCatching { refresh(app) } }, "admin-config").apply { isDaemon = true }.start()
    }

    /**
     * Pull the admin config from the first reachable source and cache it. If none is
     * reachable and the cache has no http remoteUrl, the cache is dropped and all flags reset.
     */
    fun refresh(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = runCatching { readFirestore(context) }.getOrNull()
            ?: runCatching { readProvider(context) }.getOrNull()
            ?: runCatching { readFile() }.getOrNull()
            ?: runCatching { readUrl(prefs.getString(KEY_JSON, null)?.let { JSONObject(it).optString("remoteUrl") }.orEmpty()) }.getOrNull() // cached remote URL
        if (raw == null) {
            // Nothing reachable: a cache without a fetchable remoteUrl is forgotten.
            val stuckRemote = prefs.getString(KEY_JSON, null)?.let {
                runCatching { JSONObject(it).optString("remoteUrl") }.getOrNull()
            }.orEmpty()
            if (!stuckRemote.startsWith("http")) {
                prefs.edit().remove(KEY_JSON).apply()
                apply("{}")   // clear flags → everything back ON
            }
            return
        }
        if (apply(raw)) {
            prefs.edit().putString(KEY_JSON, raw).apply()
        }
    }

    /** Parse the admin config JSON and push it into the live state. */
    private fun apply(raw: String): Boolean = runCatching {
        val obj = JSONObject(raw)
        val features = obj.optJSONObject("features")
        val off = HashSet<String>()
        if (features != null) {
            for (k in features.keys()) {
                val v = features.opt(k)
                val on = when (v) {
                    is JSONObject -> v.optBoolean("enabled", true)
                    is Boolean -> v
                    else -> true
                }
                if (!on) off.add(k)
            }
        }
        val safe = obj.optBoolean("forceSafeMode", false)
        if (off != disabled || safe != forceSafe) {
            disabled = off; forceSafe = safe; version.intValue++
        } else if (version.intValue == 0) version.intValue = 1   // mark loaded
        true
    }.getOrDefault(false)

    /** Reads the admin/config document from Firestore, sending this app's package name. */
    @Throws(IOException::class, JSONException::class)
    fun readFirestore(context: Context): String? {
        val key = context.getString(R.string.nxt_admin_fb_key)
        val endpoint = "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)" +
            "/documents/admin/config?key=$key"
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 6000
        conn.setRequestProperty("X-Android-Package", context.packageName)
        return try {
            if (conn.responseCode !in 200..299) return null
            val text = conn.inputStream.bufferedReader().readText()
            // document = {"fields":{"json":{"stringValue":"<config json>"},...}}
            val json = JSONObject(text).optJSONObject("fields")
                ?.optJSONObject("json")?.optString("stringValue")
            json?.takeIf { it.trim().startsWith("{") }
        } finally {
            conn.disconnect()
        }
    }

    private fun readProvider(context: Context): String? {
        // Only query the provider while the admin app is installed.
        if (!ProviderCheck.installed(context, "com.norletia.pro.control.admin")) return null
        val uri = Uri.parse("content://com.norletia.pro.control.admin/config")
        return context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) null
            else c.getColumnIndex("json").let { if (it >= 0) c.getString(it) else null }
        }
    }

    private fun readFile(): String? {
        val f = File(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "NorletiaPro"),
            "admin_config.json"
        )
        if (f.canRead()) return f.readText()
        val absolute = File("/storage/emulated/0/NorletiaPro/admin_config.json")
        return if (absolute.canRead()) absolute.readText() else null
    }

    private fun readUrl(url: String): String? {
        if (!url.startsWith("http")) return null
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 5000
        return try {
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }
}
