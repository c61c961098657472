package com.norletia.pro.nextgen

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.browser.AppChrome
import com.norletia.pro.browser.ImageMenuTarget
import com.norletia.pro.downloads.NorletiaDownloads

/**
 * Central state + overlay router for every "next-gen" Norletia feature.
 *
 * The host renders each overlay by reading [panel]. Persisted user
 * preferences (clock format, weather, quick actions, …) live in a
 * process-wide SharedPreferences initialised once via [init], so
 * settings survive process death and apply app-wide.
 */
object NextGen {

    /** Every overlay surface the app can show. */
    enum class Panel {
        NONE, CALCULATOR, CAST, DATA_SAVER, PRIVACY, ASK,
        MINI_APPS, RESEARCH, QUICK_ACTIONS, TRACKED_PRICES,
        TRANSLATE_SELECTION, NAV_MORE, ANSWER, PRO_TOOLS,
    }

    data class CastTarget(val url: String, val title: String, val mime: String)

    // ── transient, composition-driven panel state ──────────────────────────
    var panel: Panel by mutableStateOf(Panel.NONE)
    /** One-shot query/context seeded into a panel on open. */
    var researchQuery: String by mutableStateOf("")
    /** Preset query for the Ask panel. */
    var askPreset: String by mutableStateOf("")
    /** Image target for the Ask panel. */
    var askImage by mutableStateOf<ImageMenuTarget?>(null)
    var castTarget: CastTarget? by mutableStateOf(null)
    /** A download staged by the "ask before download" preference, awaiting confirmation. */
    var pendingDownload: PendingDownload? by mutableStateOf(null)

    /** The host registers this so panels can dispatch QuickActions into it. */
    var dispatch: ((QuickAction) -> Unit)? = null

    fun open(p: Panel) {
        // Ask, Answer and Research are not opened through this router; they reset to NONE.
        panel = if (p == Panel.ASK || p == Panel.ANSWER || p == Panel.RESEARCH) Panel.NONE else p
    }
    fun close() { panel = Panel.NONE }

    /** A download held back by the "ask before download" gate until the user confirms. */
    data class PendingDownload(val name: String, val size: Long, val mime: String, val start: () -> Unit)

    // ── persisted preferences ──────────────────────────────────────────────
    private var prefs: SharedPreferences? = null

    /**
     * The private setters route every change through the update functions, which also persist it.
     */
    var clock24 by mutableStateOf(false); private set
    var showDayName by mutableStateOf(true); private set
    var showClock by mutableStateOf(true); private set
    var dynamicBackground by mutableStateOf(true); private set
    var brandFonts by mutableStateOf(true); private set
    var animations by mutableStateOf(true); private set
    var searchMemory by mutableStateOf(true); private set
    var weatherEnabled by mutableStateOf(false); private set
    var weatherPlace by mutableStateOf(""); private set
    /** Visible quick-action order (by enum name); default = declaration order. */
    var quickOrder by mutableStateOf<List<String>>(QuickAction.entries.map { it.name }); private set
    var quickHidden by mutableStateOf<Set<String>>(emptySet()); private set
    var askBeforeDownload by mutableStateOf(false); private set
    var wifiOnlyDownloads by mutableStateOf(false); private set
    /** Floating Ask button setting. */
    var askFab by mutableStateOf(true); private set
    /** App-like mode; turning it off releases the nav-bar auto-hide. */
    var appLike by mutableStateOf(true); private set

    /** Boot the store. Idempotent; later calls do nothing. */
    fun init(ctx: Context) {
        // The application context is used because this object lives for the whole process and must
        // not hold an Activity.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences("norletia_nextgen", Context.MODE_PRIVATE)
        val p = prefs!!
        clock24 = p.getBoolean("clock24", false)
        showDayName = p.getBoolean("dayName", true)
        showClock = p.getBoolean("clock", true)
        dynamicBackground = p.getBoolean("dynBg", true)
        brandFonts = p.getBoolean("brandFonts", true)
        animations = p.getBoolean("animations", true)
        searchMemory = p.getBoolean("searchMemory", true)
        weatherEnabled = p.getBoolean("weather", false)
        weatherPlace = p.getString("weatherPlace", "") ?: ""
        // Only a missing key falls back to declaration order. A saved empty string splits to [""],
        // which is filtered to an empty list, so an empty order is restored as empty. Stored names
        // are not checked against QuickAction entries.
        quickOrder = p.getString("quickOrder", null)?.split(',')?.filter { it.isNotBlank() }
            ?: QuickAction.entries.map { it.name }
        // A missing or empty value gives an empty set, meaning nothing is hidden.
        quickHidden = (p.getString("quickHidden", "") ?: "").split(',').filter { it.isNotBlank() }.toSet()
        askBeforeDownload = p.getBoolean("askDownload", false)
        wifiOnlyDownloads = p.getBoolean("wifiOnly", false)
        askFab = p.getBoolean("askFab", true)
        appLike = p.getBoolean("appLike", true)
        // Wi-Fi-only guard needs the persisted flag before any download starts.
        NorletiaDownloads.setWifiOnly(wifiOnlyDownloads)
    }

    /**
     * Booleans are stored as booleans and anything else through toString(). Before init, prefs is
     * null, so the in-memory value still changes but nothing is persisted. apply() writes
     * asynchronously.
     */
    private fun put(k: String, v: Any) { prefs?.edit()?.apply { if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }?.apply() }

    fun updateClock24(v: Boolean) { clock24 = v; put("clock24", v) }
    fun updateShowDayName(v: Boolean) { showDayName = v; put("dayName", v) }
    fun updateShowClock(v: Boolean) { showClock = v; put("clock", v) }
    fun updateDynamicBackground(v: Boolean) { dynamicBackground = v; put("dynBg", v) }
    fun updateBrandFonts(v: Boolean) { brandFonts = v; put("brandFonts", v) }
    fun updateAnimations(v: Boolean) { animations = v; put("animations", v) }
    fun updateSearchMemory(v: Boolean) { searchMemory = v; put("searchMemory", v) }
    /**
     * place defaults to the current value, so toggling the flag alone keeps the saved place.
     */
    fun updateWeather(enabled: Boolean, place: String = weatherPlace) {
        weatherEnabled = enabled; weatherPlace = place
        put("weather", enabled); put("weatherPlace", place)
    }
    fun updateQuick(order: List<QuickAction>, hidden: Set<String>) {
        quickOrder = order.map { it.name }; quickHidden = hidden
        // Comma-joined, so a hidden entry containing a comma comes back as several entries on the
        // next init.
        put("quickOrder", quickOrder.joinToString(",")); put("quickHidden", hidden.joinToString(","))
    }
    fun updateAskBeforeDownload(v: Boolean) { askBeforeDownload = v; put("askDownload", v) }
    /**
     * The download guard is updated together with the flag, so it applies before any later
     * download starts.
     */
    fun updateWifiOnly(v: Boolean) { wifiOnlyDownloads = v; put("wifiOnly", v); NorletiaDownloads.setWifiOnly(v) }
    fun updateAskFab(v: Boolean) { askFab = v; put("askFab", v) }
    fun updateAppLike(v: Boolean) {
        appLike = v; put("appLike", v)
        // Turning the mode off releases the nav-bar auto-hide right away.
        if (!v) try { AppChrome.scrollHidden = false } catch (_: Throwable) {}
    }

    // ── search memory (stored as one newline-joined string) ────────────────
    fun loadMemory(): List<String> =
        (prefs?.getString("searchMemoryItems", "") ?: "").split('\n').filter { it.isNotBlank() }
    /**
     * Before init this stores nothing, because put needs prefs.
     */
    fun saveMemory(items: List<String>) = put("searchMemoryItems", items.joinToString("\n"))
}
