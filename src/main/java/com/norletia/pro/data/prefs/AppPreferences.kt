/*
 * Stores app settings and app data strings in a preferences DataStore, exposing each value as a
 * Flow with a default and writing it through suspend setters. Every Flow property maps the stream
 * from getSafeData(context), so it re-emits whenever the store changes. Every write goes through
 * the private edit wrapper, which logs an IOException through CrashLog instead of throwing. Keys
 * holds the typed keys. K holds raw key names for stringFlow, getString, getStringOrNull and
 * putString, which build a string key from a name on each call.
 */
package com.norletia.pro.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.norletia.pro.browser.CrashLog
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * App-wide preferences backed by DataStore.
 */
class AppPreferences(private val context: Context) {

    /**
     * Unlike the other flows, this one is mapped through searchEngineOf rather than reading one
     * key directly, while setSearchEngine writes Keys.searchEngine.
     */
    val searchEngineId: Flow<String> = getSafeData(context).map(::searchEngineOf)
    /**
     * An absent key falls back to the literal after ?:, so a fresh store reads "zh" here, true for
     * adBlock, "default" for trendingThemeId, 0L for trendingAt and "" for the string payloads.
     */
    val languageCode: Flow<String> = getSafeData(context).map { it[Keys.language] ?: "zh" }
    val translateLangCode: Flow<String> = getSafeData(context).map { it[Keys.translateLang] ?: "" }
    val safeMode: Flow<Boolean> = getSafeData(context).map { it[Keys.safeMode] ?: false }
    val desktopMode: Flow<Boolean> = getSafeData(context).map { it[Keys.desktopMode] ?: false }
    val adBlock: Flow<Boolean> = getSafeData(context).map { it[Keys.adBlock] ?: true }
    val trendingTopic: Flow<String> = getSafeData(context).map { it[Keys.trendingTopic] ?: "" }
    val trendingSummary: Flow<String> = getSafeData(context).map { it[Keys.trendingSummary] ?: "" }
    val trendingAt: Flow<Long> = getSafeData(context).map { it[Keys.trendingAt] ?: 0L }
    val trendingThemeId: Flow<String> = getSafeData(context).map { it[Keys.trendingThemeId] ?: "default" }
    val themeShuffleQueue: Flow<String> = getSafeData(context).map { it[Keys.themeShuffleQueue] ?: "" }
    val bookmarksJson: Flow<String> = getSafeData(context).map { it[Keys.bookmarksJson] ?: "" }
    val historyJson: Flow<String> = getSafeData(context).map { it[Keys.historyJson] ?: "" }
    val extensionsJson: Flow<String> = getSafeData(context).map { it[Keys.extensionsJson] ?: "" }
    val adAllowHostsJson: Flow<String> = getSafeData(context).map { it[Keys.adAllowHosts] ?: "" }
    val memosJson: Flow<String> = getSafeData(context).map { it[Keys.memosJson] ?: "" }
    val blockCssJson: Flow<String> = getSafeData(context).map { it[Keys.blockCssJson] ?: "" }
    val safePinHash: Flow<String> = getSafeData(context).map { it[Keys.safePinHash] ?: "" }
    val safePinSalt: Flow<String> = getSafeData(context).map { it[Keys.safePinSalt] ?: "" }

    suspend fun setSearchEngine(id: String) { edit { it[Keys.searchEngine] = id } }
    suspend fun setLanguage(code: String) { edit { it[Keys.language] = code } }
    suspend fun setTranslateLang(code: String) { edit { it[Keys.translateLang] = code } }
    suspend fun setSafeMode(on: Boolean) { edit { it[Keys.safeMode] = on } }
    suspend fun setDesktopMode(on: Boolean) { edit { it[Keys.desktopMode] = on } }
    suspend fun setAdBlock(on: Boolean) { edit { it[Keys.adBlock] = on } }
    /**
     * Timestamp, topic, summary and theme id are written in one edit transaction, so readers never
     * see a new topic paired with an old trendingAt. For example, setTrending("a", "b") also
     * stores themeId "default".
     */
    suspend fun setTrending(topic: String, summary: String, themeId: String = "default") {
        edit {
            // The timestamp is wall-clock milliseconds taken when this write runs, not when the
            // topic was produced.
            it[Keys.trendingAt] = System.currentTimeMillis()
            it[Keys.trendingTopic] = topic
            it[Keys.trendingSummary] = summary
            it[Keys.trendingThemeId] = themeId
        }
    }
    suspend fun setThemeShuffleQueue(csv: String) { edit { it[Keys.themeShuffleQueue] = csv } }

    /**
     * Each of these setters replaces the whole stored string, so callers own the JSON format and
     * must pass the full collection every time.
     */
    suspend fun setBookmarksJson(json: String) { edit { it[Keys.bookmarksJson] = json } }
    suspend fun setHistoryJson(json: String) { edit { it[Keys.historyJson] = json } }
    suspend fun setExtensionsJson(json: String) { edit { it[Keys.extensionsJson] = json } }
    suspend fun setAdAllowHostsJson(json: String) { edit { it[Keys.adAllowHosts] = json } }
    suspend fun setMemosJson(json: String) { edit { it[Keys.memosJson] = json } }
    suspend fun setBlockCssJson(json: String) { edit { it[Keys.blockCssJson] = json } }

    /** Whether a safety passcode has been configured. */
    suspend fun hasSafePin(): Boolean {
        // A PIN counts as set only when both parts are non-blank. Hash "abc" with salt "" returns
        // false, and so does a whitespace-only hash.
        val hash = safePinHash.first()
        val salt = safePinSalt.first()
        return hash.isNotBlank() && salt.isNotBlank()
    }

    /** Returns the stored (hash, salt) pair. */
    suspend fun getSafePinCredentials(): Pair<String, String> =
        safePinHash.first() to safePinSalt.first()

    /** Stores the PIN hash and its salt. */
    suspend fun setSafePinHash(hash: String, salt: String) {
        // Hash and salt are written in one transaction, so they change together. An IOException
        // leaves both as they were and is only logged.
        edit { prefs -> 
            prefs[Keys.safePinHash] = hash
            prefs[Keys.safePinSalt] = salt
        }
    }

    /**
     * The key is rebuilt from the raw name on each call. The flow emits default while the name is
     * absent and re-emits on every store change.
     */
    fun stringFlow(key: String, default: String = ""): Flow<String> {
        val prefKey = stringPreferencesKey(key)
        return getSafeData(context).map { it[prefKey] ?: default }
    }

    /** Reads a string value; any read failure yields [default]. */
    suspend fun getString(key: String, default: String = ""): String =
        try {
            // An absent key and a failed read both yield default, so callers cannot tell them
            // apart; getStringOrNull separates the two cases.
            getSafeData(context).first()[stringPreferencesKey(key)] ?: default
        } catch (e: Throwable) {
            default
        }

    suspend fun putString(key: String, value: String) { edit { it[stringPreferencesKey(key)] = value } }

    /** Returns "" when the key is absent and null only when reading fails. */
    suspend fun getStringOrNull(key: String): String? =
        try {
            getSafeData(context).first()[stringPreferencesKey(key)] ?: ""
        } catch (e: Throwable) {
            null
        }

    /** Applies [block] to the store; I/O failures are logged instead of thrown. */
    private suspend fun edit(block: suspend (MutablePreferences) -> Unit) {
        // Only IOException is caught, so any other exception from block or the store reaches the
        // caller. Because the caught failure is swallowed, every setter returns normally even when
        // nothing was saved.
        try {
            context.dataStore.edit { block(it) }
        } catch (e: IOException) {
            CrashLog.record(context, "prefs edit", e)
        }
    }

    /**
     * These are the typed keys used by the Flow properties and setters. Their string names are the
     * stored identifiers, so renaming one leaves existing data stranded under the old name.
     */
    internal object Keys {
        val searchEngine = stringPreferencesKey("search_engine")
        val language = stringPreferencesKey("language")
        val translateLang = stringPreferencesKey("translate_lang")
        val safeMode = booleanPreferencesKey("safe_mode")
        val desktopMode = booleanPreferencesKey("desktop_mode")
        val adBlock = booleanPreferencesKey("ad_block")
        val trendingTopic = stringPreferencesKey("trending_topic")
        val trendingSummary = stringPreferencesKey("trending_summary")
        val trendingAt = longPreferencesKey("trending_at")
        val trendingThemeId = stringPreferencesKey("trending_theme_id")
        val themeShuffleQueue = stringPreferencesKey("theme_shuffle_queue")
        val bookmarksJson = stringPreferencesKey("bookmarks_json")
        val historyJson = stringPreferencesKey("history_json")
        val extensionsJson = stringPreferencesKey("extensions_json")
        val adAllowHosts = stringPreferencesKey("ad_allow_hosts")
        val memosJson = stringPreferencesKey("memos_json")
        val blockCssJson = stringPreferencesKey("block_css_json")
        val safePinHash = stringPreferencesKey("safe_pin_hash")
        val safePinSalt = stringPreferencesKey("safe_pin_salt")
    }

    /** Key names for values stored as plain strings. */
    object K {
        /**
         * Each value here becomes a stringPreferencesKey name through the generic string methods.
         * Changing a value, including its suffix, makes anything saved under the old name
         * unreadable through these constants.
         */
        const val TABS = "tabs_json_v3"
        /** 上次激活的标签 id */
        const val ACTIVE_TAB = "active_tab_v3"
        /** 下载列表（JSON） */
        const val DOWNLOADS = "downloads_v3"
        /** 窗口亮度 */
        const val BRIGHTNESS = "window_brightness_v3"
        const val BACKDROP_SEEN = "theme_backdrop_seen_v1"
        const val BACKDROP_READY = "theme_backdrop_ready_v1"
        const val BACKDROP_CONT = "theme_backdrop_cont_v1"
        const val SHORTS_PREFS = "shorts_prefs_v3"
        const val SEARCH_SOURCES = "search_sources_v3"
        const val INTERESTS = "interest_model_v3"
        const val PLAYER_PREFS = "player_prefs_v3"
        /** 文字缩放比例 */
        const val TEXT_ZOOM = "text_zoom_v3"
        const val NEWS_PREFS = "news_prefs_v3"
        const val JOB_FILTERS = "job_filters_v1"
        const val SHOP_PREFS = "shop_prefs_v3"
        const val PROVIDER_KEYS = "provider_keys_v3"
    }
}
