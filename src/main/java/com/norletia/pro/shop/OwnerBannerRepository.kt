/*
 * Resolves the owner's ad banner settings by trying several sources in a fixed order and returning
 * the first one that produces a config. The local sources come first: the banner object inside the
 * admin config read from Firestore, then a control app's content provider, then a JSON file in
 * shared storage. Each of these catches its own exceptions and returns null, so a failure simply
 * moves on to the next source. Only after all three fail is an HTTP JSON endpoint tried, using the
 * URL saved by setRemoteUrl. If that also fails, a built-in default banner is returned.
 */
package com.norletia.pro.shop

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object OwnerBannerRepository {

    private const val PREFS = "norletia_owner_banner"
    private const val KEY_REMOTE = "remote_url"

    /**
     * Does file, provider and network I/O on the calling thread. The remoteUrl on an HTTP result
     * is always replaced with the stored value.
     */
    fun fetch(context: Context): OwnerBannerConfig {
        val local = fetchFirestore(context)
            ?: fetchControlProvider(context)
            ?: fetchSharedStorageFile()
        if (local != null) return local
        // A missing key gives an empty string. fetchHttpJson rejects it before connecting, so the
        // default banner is used.
        val remoteUrl = prefs(context).getString(KEY_REMOTE, "").orEmpty()
        return runCatching { fetchHttpJson(remoteUrl) }.getOrNull()?.copy(remoteUrl = remoteUrl)
            ?: OwnerBannerConfig(
                enabled = true,
                title = "NxT PrO",
                subtitle = "Set your ad banner in Norletia Pro Control",
                imageUrl = "",
                linkUrl = "https://owner-site.example",
                remoteUrl = remoteUrl,
            )
    }

    fun setRemoteUrl(context: Context, url: String) {
        // Trimming keeps leading spaces from failing the "http" prefix check in fetchHttpJson.
        prefs(context).edit().putString(KEY_REMOTE, url.trim()).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun fetchFirestore(context: Context): OwnerBannerConfig? = runCatching {
        val raw = AdminConfigRepository.readFirestore(context) ?: return@runCatching null
        // A config without a top-level "banner" object yields null, so the next source is tried.
        val banner = JSONObject(raw).optJSONObject("banner") ?: return@runCatching null
        parseJson(banner.toString())
    }.getOrNull()

    private fun fetchControlProvider(context: Context): OwnerBannerConfig? = runCatching {
        if (!ProviderCheck.installed(context, "com.norletia.pro.control.banner")) return@runCatching null
        val uri = Uri.parse("content://com.norletia.pro.control.banner/config")
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@runCatching null
            // Returns an empty string when the column is missing or its value is null, so the
            // ifBlank defaults below take effect.
            fun col(name: String) =
                cursor.getColumnIndex(name).takeIf { it >= 0 }?.let { cursor.getString(it).orEmpty() } ?: ""
            OwnerBannerConfig(
                enabled = col("enabled").let { it != "0" && it.lowercase(Locale.ROOT) != "false" },
                title = col("title").ifBlank { "NxT PrO" },
                subtitle = col("subtitle"),
                imageUrl = col("imageUrl"),
                linkUrl = col("linkUrl"),
                remoteUrl = col("remoteUrl"),
                mediaType = col("mediaType").ifBlank { "image" },
                mediaUrl = col("mediaUrl"),
                posterUrl = col("posterUrl"),
            )
        }
    }.getOrNull()

    private fun fetchSharedStorageFile(): OwnerBannerConfig? = runCatching {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "NorletiaPro",
        )
        val file = File(dir, "owner_banner.json")
        if (file.exists()) {
            // This returns from the whole function, but the parse still runs inside runCatching,
            // so malformed JSON gives null.
            return parseJson(file.readText())
        }
        // Checked only when the Documents copy does not exist.
        val fallback = File("/storage/emulated/0/NorletiaPro/owner_banner.json")
        if (fallback.exists()) parseJson(fallback.readText()) else null
    }.getOrNull()

    private fun fetchHttpJson(url: String): OwnerBannerConfig? {
        if (url.isBlank() || !url.startsWith("http")) return null
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 4000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "NorletiaPro/2.2")
            // A non-2xx status gives null. Timeouts and I/O errors throw, and the runCatching in
            // fetch turns them into the default banner.
            if (conn.responseCode !in 200..299) return null
            parseJson(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    /**
     * camelCase keys win over snake_case for the image and link. The "NxT PrO" title default
     * applies only when the key is absent, so an explicit empty title stays empty. Malformed JSON
     * throws, and callers catch it.
     */
    private fun parseJson(raw: String): OwnerBannerConfig {
        val json = JSONObject(raw)
        return OwnerBannerConfig(
            enabled = json.optBoolean("enabled", true),
            imageUrl = json.optString("imageUrl").ifBlank { json.optString("image_url") },
            linkUrl = json.optString("linkUrl").ifBlank { json.optString("link_url") },
            title = json.optString("title", "NxT PrO"),
            subtitle = json.optString("subtitle", ""),
            remoteUrl = json.optString("remoteUrl").ifBlank { "" },
            mediaType = json.optString("mediaType").ifBlank { "image" },
            mediaUrl = json.optString("mediaUrl"),
            posterUrl = json.optString("posterUrl"),
        )
    }
}
