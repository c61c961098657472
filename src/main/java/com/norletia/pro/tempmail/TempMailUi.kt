package com.norletia.pro.tempmail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.smart.HabitFlow
import com.norletia.pro.smart.SmartHabits
import com.norletia.pro.ui.theme.Frost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Temp mail UI state: a draggable bubble opens a floating inbox panel. Each tab has its own mailbox slot that is polled
 * in the background; providers are tried in [TempMail.ORDER], renewed addresses are taken over on each poll, and OTP
 * codes from new mail are auto-filled into the tab that owns the address. Polls only while a mailbox exists.
 */
object TempMailUi {

    // ── Per-tab state ────────────────────────────────────────────────────────────────────────────────────────
    /** Everything one tab's temp mail needs. Observed Compose state lives here, so each inbox window gets its own inbox. */
    class Slot(val tabId: String) {
        var box: TempMail.Box? by mutableStateOf(null)
        var mails: List<TempMail.Mail> by mutableStateOf(emptyList())
        var reading: TempMail.Mail? by mutableStateOf(null)
        var busy by mutableStateOf(false)
        var error by mutableStateOf("")
        // polling state
        var job: Job? = null
        /**
         * Counts consecutive failed polls. It is reset by a success or by a rotation.
         */
        var fails = 0
        var fastUntil = 0L
        @Volatile var loadedFor: String? = null
        /**
         * Ids of mails already auto-filled, so a code is filled once per mail.
         */
        val autoFilled: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        // incognito (private-window) mail: kept in memory only, never written to disk
        var incognito = false
    }

    // ── Shared (global) UI ───────────────────────────────────────────────────────────────────────────────────
    var bubble by mutableStateOf(false)
    var panel by mutableStateOf(false)
    var bx by mutableFloatStateOf(-1f); var by by mutableFloatStateOf(-1f)
    var fx by mutableFloatStateOf(-1f); var fy by mutableFloatStateOf(-1f)
    var fw by mutableFloatStateOf(-1f); var fh by mutableFloatStateOf(-1f)
    var enabled = false
    // Slots live for as long as their tab — NOT only while their panel is visible. A minimised window's inbox keeps
    // polling and keeps auto-filling in the background; its UI renders on open. Slots are removed when the tab
    // closes ([forget]).
    private val slots = HashMap<String, Slot>()
    /** The tab the panel is currently showing; driven by bind(). */
    var scope by mutableStateOf("")
    private val empty = Slot("")
    /** Live offline check (host wiring). When offline, the poll skips the network and the error reads "Offline". */
    var offlineFn: () -> Boolean = { false }
    @Volatile var appCtx: Context? = null
    /** Set by the host: fill an auto-detected OTP into the given tab (the page that triggered it, not necessarily the active tab). */
    var onOtpFor: ((tabId: String, code: String) -> Unit)? = null
    var toastFn: ((String) -> Unit)? = null

    private const val PREF = "temp_mail_tabs"

    // Poll when a mail address exists: 10s normally; 4s in the 3-minute fast window after rotation/create.
    const val POLL_MS = 10_000L
    const val FAST_MS = 4_000L
    const val FAST_WINDOW_MS = 3 * 60 * 1000L
    /** Base poll interval; the panel state does not change it. */
    fun pollMs(panelOpen: Boolean): Long = POLL_MS
    /**
     * For example, after a create, fastUntil is now + 180000, which gives 4 s polls for 3 minutes
     * (45 polls), then 10 s.
     */
    fun pollMsFor(now: Long, fastUntil: Long): Long = if (now < fastUntil) FAST_MS else POLL_MS

    // ── Active tab's state — delegates to the active slot so observed reads register and writes land where they belong ──
    fun slot(tabId: String = scope): Slot = if (tabId.isEmpty()) empty else slots.getOrPut(tabId) { Slot(tabId) }
    fun slotOrNull(tabId: String): Slot? = slots[tabId]
    /** Slots that currently hold a live address. */
    fun activeSlots(): List<Slot> = slots.values.filter { it.box != null }

    var box: TempMail.Box?
        get() = slot().box
        set(v) {
            val s = slot()
            s.box = v
            // A new address polls at FAST_MS until fastUntil. Setting null stops the poller and
            // removes the tab's stored entry.
            if (v != null) { s.loadedFor = v.address; s.fastUntil = System.currentTimeMillis() + FAST_WINDOW_MS }
            if (v != null) startPoll(s) else stopPoll(s); persist(s)
        }
    var mails: List<TempMail.Mail>
        get() = slot().mails; set(v) { slot().mails = v }
    var reading: TempMail.Mail?
        get() = slot().reading; set(v) { slot().reading = v }
    var busy: Boolean
        get() = slot().busy; set(v) { slot().busy = v }
    var error: String
        get() = slot().error; set(v) { slot().error = v }

    /** True only for a normal (persisted) tab. A private-window slot is memory-only — no disk write. */
    fun persistent(): Boolean = !slot().incognito

    /** Point the panel at a tab's slot and restore that tab's persisted mailbox. Idempotent — safe when re-invoked
     *  on every tab activate *and* open. `incognito` slots are memory-only (never loaded from or written to disk). */
    fun bind(tabId: String, incognito: Boolean = false, load: () -> TempMail.Box? = { null }) {
        val s = slot(tabId)
        s.incognito = incognito
        // The reusable-address history is loaded for every tab, private ones included.
        appCtx?.let { loadHist(it) }
        if (s.box == null && !incognito && tabId.isNotEmpty()) {
            // Resume the tab's persisted box (per-tab entry first, legacy single-box fallback) and start polling it.
            appCtx?.let { ctx -> restore(ctx, tabId)?.also { s.box = it; s.loadedFor = null; startPoll(s) } }
        }
        scope = tabId
    }

    /** Claim a slot for a tab that already has its address. This runs without the tab's panel having been opened. */
    fun adopt(tabId: String, b: TempMail.Box, incognito: Boolean) {
        val s = slot(tabId)
        s.incognito = incognito
        // Writing the slot's own box field bypasses the setter, so polling and persisting are done
        // by hand.
        s.box = b; s.loadedFor = b.address; startPoll(s); persist(s)
    }

    /** Drop a closing tab's slot and its disk entry. */
    fun forget(tabId: String) {
        if (tabId.isEmpty()) return
        val s = slots.remove(tabId) ?: return
        stopPoll(s)
        appCtx?.let { runCatching { it.getSharedPreferences(PREF, 0).edit().remove(tabId).apply() } }
    }

    /** Stops every poller and clears all slots (tests). */
    fun resetForTest() {
        for (s in slots.values) { stopPoll(s) }
        slots.clear(); scope = ""; empty.box = null; empty.mails = emptyList()
    }

    /** Start (or restart, if it died) the per-slot background poller. Idempotent — if a live job already runs for this
     *  slot we leave it alone, so a mail can never be delivered by two concurrent polls. Runs for as long as the slot
     *  holds a box; minimising the window does NOT stop it. */
    private fun startPoll(s: Slot) {
        // While disabled, no poller starts, yet the box is still stored and persisted.
        if (!enabled) return
        val j = s.job
        // A running job is kept. Only a missing or finished job is replaced.
        if (j != null && j.isActive) return
        s.job = hub.launch {
            // A random start delay of 0–700 ms keeps slots that start together, such as several
            // restored tabs, from polling in step.
            delay((0..700).random().toLong())
            // The identity check ends the poller once forget() has removed this slot, or a new
            // slot has taken its tab id; a cancelled job alone would miss a slot object that was
            // swapped.
            if (s.box == null || slots[s.tabId] !== s) return@launch
            runCatching { refresh(s) }
            while (true) {
                delay(pollMsFor(System.currentTimeMillis(), s.fastUntil))
                if (s.box == null || slots[s.tabId] !== s) return@launch
                runCatching { refresh(s) }
            }
        }
    }

    private fun stopPoll(s: Slot) { s.job?.cancel(); s.job = null }

    /** Single app-lifecycle scope for every slot's poll job; outlives any UI. */
    private val hub = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Refresh button: polls the active slot now. */
    suspend fun refresh() = refresh(slot(), manual = true)

    /** Loads a message's full text (unless its list entry already carried it) into the open view. */
    suspend fun open(m: TempMail.Mail) {
        val b = box ?: return
        if (m.body.isNotBlank()) return
        val body = withContext(Dispatchers.IO) { runCatching { TempMail.read(b, m.id) }.getOrDefault("") }
        if (reading?.id == m.id) reading = m.copy(body = body.ifBlank { m.intro })
    }

    /** One poll of a slot's inbox: takes over renewals, fails over after repeated errors, and auto-fills new OTPs. */
    suspend fun refresh(s: Slot, manual: Boolean = false) {
        val b = s.box ?: return
        // An offline check returns before fails is counted, so being offline never leads to a
        // provider rotation.
        if (offlineFn()) { s.error = "Offline"; return }
        if (manual) s.busy = true
        // The network call runs on IO. Everything after it re-reads the slot, because the slot may
        // have changed meanwhile.
        val r = withContext(Dispatchers.IO) { TempMail.poll(b) }
        if (manual) s.busy = false
        if (s.box?.address != b.address) return          // stale poll for a rotated address — drop it
        r.renewed?.let { if (it.address == b.address) { s.box = it; persist(s) } }
        val list = r.mails
        if (list == null) {
            s.fails++
            // Only 3 consecutive failures rotate to another provider (fail-over).
            if (s.fails >= 3 && !offlineFn()) {
                s.fails = 0
                // For example, with ORDER [A, B, C] and a failing B, the list becomes [A, C, B]; B
                // is only retried last.
                val prefer = TempMail.ORDER.minus(b.provider).plus(b.provider)   // try the OTHER providers first
                val fresh = withContext(Dispatchers.IO) { TempMail.createFast(prefer) }
                // Both checks run after the suspending create: a manual rotation or a closed tab
                // during that call keeps the newer state, and the fresh box is simply not used.
                if (fresh != null && s.box?.address == b.address && slots[s.tabId] === s) {
                    // Because loadedFor already holds the new address, its first poll counts as
                    // the same box, so a code that arrives at once is still filled.
                    s.box = fresh; s.mails = emptyList(); s.autoFilled.clear(); s.loadedFor = fresh.address
                    s.fastUntil = System.currentTimeMillis() + FAST_WINDOW_MS
                    persist(s)
                    // The on-screen inbox silently changed — tell the user the new address.
                    s.error = "${b.provider} stopped answering — switched to ${fresh.address} (${fresh.provider}). Use this new address."
                    toastFn?.invoke("Temp mail: ${b.provider} failed — new address ${fresh.address}")
                    return
                }
            }
            // Transient or rotation blocked (no backup / tab moved on) — keep the current address; the poller retries.
            s.error = "Inbox refresh failed (${s.fails}/3, retrying): ${r.error}"; return
        }
        s.fails = 0
        // Fresh successful poll for this live address — clear the error AND a stale rotation note now that it recovered.
        s.error = ""
        // New mail is decided by id against the previous list, so a re-ordered list raises nothing
        // new.
        val prev = s.mails.mapTo(HashSet()) { it.id }
        val newMail = list.filter { it.id !in prev }
        val sameBox = s.loadedFor == b.address          // false on the first load of this address: no autofill then
        s.loadedFor = b.address
        s.mails = list
        if (newMail.isNotEmpty()) toastFn?.invoke("📨 ${newMail.first().subject.ifBlank { "New mail" }}${if (s.tabId != scope) " (other tab)" else ""}")
        // Autofill the first new mail's code — only when this address was already loaded, and only once per mail.
        // The OTP is pulled from the list preview; fall back to the full message for previews w/o a code.
        newMail.firstOrNull()?.let { it ->
            if (sameBox && s.autoFilled.add(it.id)) {
                val c = it.body.ifBlank { it.intro }.let { p -> TempMail.otps(it.subject, p).firstOrNull() }
                    ?: withContext(Dispatchers.IO) { TempMail.otps(it.subject, TempMail.read(b, it.id)).firstOrNull() }
                // The address is checked again after the possible read() call, so a code from a
                // rotated-away inbox is never filled.
                if (c != null && s.box?.address == b.address) {
                    // Deliver to the tab the mail was solicited on, not the active tab — a minimised background window
                    // must still receive its code.
                    onOtpFor?.invoke(s.tabId, c)
                    toastFn?.invoke("OTP $c filled")
                }
            }
        }
        // Only a manual refresh reports an empty inbox. Background polls stay quiet.
        if (manual && list.isEmpty()) toastFn?.invoke("No mail yet")
    }

    // ── Reusable-address history ─────────────────────────────────────────────────────────────────────────────
    // Every address the temp-mail produces is remembered so the user can REUSE one whose window they closed (mail
    // keeps arriving in the same inbox). Bounded + most-recent-first; each entry keeps its box's token so the address
    // can be re-opened with the same credentials. Stored in its OWN prefs (not the per-tab blob).
    data class Hist(val box: TempMail.Box, val at: Long)
    private const val HPREF = "temp_mail_history"
    var history: List<Hist> by mutableStateOf(emptyList())
    var showHist by mutableStateOf(false)

    /** Remember an address. Newest first, dedup by address (an existing entry keeps the later of both times), capped
     *  at 10 so it stays a quick "recently used". [at] 0 marks backfilled addresses. */
    fun record(c: Context?, b: TempMail.Box?, at: Long = System.currentTimeMillis()) {
        val ctx = c ?: return; val box = b ?: return; if (box.address.isBlank()) return   // null-safe (callers may pass c=null)
        loadHist(ctx)
        val old = history.firstOrNull { it.box.address.equals(box.address, true) }
        // For example, an entry stored at 500 that is recorded again with at 0 (backfill) keeps
        // 500. Only the 10 newest survive the sort.
        history = (listOf(Hist(box, if (old != null && at < old.at) old.at else at)) + history.filter { !it.box.address.equals(box.address, true) }).sortedByDescending { it.at }.take(10)
        saveHist(ctx)
    }

    /** Load the history from its own prefs once per process; on the first load ever, seed it from the per-tab store
     *  and the legacy single box. */
    fun loadHist(c: Context) {
        // The flag is set before anything is read, so the record() calls made while seeding
        // re-enter here and return at once instead of loading again.
        if (histLoaded) return; histLoaded = true
        val p = c.getSharedPreferences(HPREF, 0)
        runCatching {
            val a = JSONArray(p.getString("h", "[]"))
            // Entries that are not JSON objects are skipped. Missing fields read as empty strings,
            // and a missing at reads as 0.
            val parsed = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
                Hist(TempMail.Box(o.optString("p"), o.optString("a"), o.optString("w"), o.optString("t")), o.optLong("at"))
            }
            // In-memory entries come first and win over a stored duplicate with the same address,
            // compared case-insensitively. This list is not re-sorted here.
            history = (history + parsed.filter { ph -> ph.box.address.isNotBlank() && history.none { it.box.address.equals(ph.box.address, true) } })
        }
        if (p.getBoolean("seeded", false)) return
        runCatching {
            c.getSharedPreferences(PREF, 0).all.values.forEach { v ->
                (v as? String)?.let { JSONObject(it) }?.let { o -> record(c, TempMail.Box(o.optString("p"), o.optString("a"), o.optString("w"), o.optString("t")), 0L) }   // 0 = backfilled
            }
            TempMail.load(c)?.let { record(c, it, 0L) }
        }
        // This is marked even when seeding threw, so the backfill is tried at most once per
        // install.
        p.edit().putBoolean("seeded", true).apply()
    }

    private var histLoaded = false
    private fun saveHist(c: Context) {
        runCatching {
            val a = JSONArray()
            history.forEach { a.put(JSONObject().put("p", it.box.provider).put("a", it.box.address).put("w", it.box.password).put("t", it.box.token).put("at", it.at)) }
            c.getSharedPreferences(HPREF, 0).edit().putString("h", a.toString()).apply()
        }
    }

    private fun persist(s: Slot) {
        val ctx = appCtx ?: return
        // Never persist an incognito tab's address, and never write under an empty key (those would all collide).
        if (s.incognito || s.tabId.isEmpty()) return
        // Also remember the address so it shows in the manual "recently generated" list (per-slot store is the source of truth).
        s.box?.let { if (history.firstOrNull()?.box?.address != it.address) record(ctx, it) }
        runCatching {
            val e = ctx.getSharedPreferences(PREF, 0).edit()
            val b = s.box
            // A null box removes the tab's stored entry.
            if (b == null) e.remove(s.tabId)
            else e.putString(s.tabId, JSONObject().put("p", b.provider).put("a", b.address).put("w", b.password).put("t", b.token).toString())
            e.apply()
        }
    }

    /** Resume this tab's mailbox: its own persisted box, else migrate the legacy single-box store (so an existing user's
     *  current address is kept). Retired addresses are SURFACED in the history and NOT returned — only a live box is
     *  restored, so we never silently resume into mail that can't arrive. */
    private fun restore(c: Context, tabId: String): TempMail.Box? = runCatching {
        val per = c.getSharedPreferences(PREF, 0).getString(tabId, null)
        val b = per?.let { JSONObject(it).run { TempMail.Box(optString("p"), optString("a"), optString("w"), optString("t")) } }
            ?: TempMail.load(c)?.also { TempMail.save(c, null) }          // migrate the legacy scalar
        // A retired provider's address is kept in history with at 0, and the tab starts with no
        // box.
        if (b != null && b.provider in TempMail.RETIRED) { record(c, b, 0L); null } else b   // addr goes to history, then discarded
    }.getOrNull()
}

/*
 * Draws a floating temp-mail tool over the app: a draggable round bubble toggles a movable,
 * resizable window that shows a disposable mailbox's address, its inbox, one-time codes found in
 * messages, and recent addresses. TempMailLayer copies the host's callbacks into the shared
 * TempMailUi object on every composition and binds that object to the current tab and incognito
 * scope. It also creates mailboxes on the IO dispatcher and writes each result back into the slot
 * that asked for it. TempMailPanel, OtpRow and HistoryList read TempMailUi directly. Window and
 * bubble geometry live in TempMailUi fields, where a negative value means not yet placed.
 */
/**
 * Returns before drawing when the feature is disabled, when there is neither a bubble nor a
 * mailbox, or when the bubble is hidden after the auto-create effect. Otherwise the panel is laid
 * out before the bubble, so the bubble draws on top of it.
 */
@Composable
fun TempMailLayer(
    onPaste: (String) -> Unit,
    onOtp: (String) -> Unit,
    toast: (String) -> Unit,
    offline: Boolean = false,
    scopeKey: String = "",
    scopeLabel: String = "",
    incognito: Boolean = false,
    onOtpFor: ((String, String) -> Unit)? = null,
) {
    if (!TempMailUi.enabled) return // disabled → render nothing
    val ctx = LocalContext.current
    // The offlineFn lambda installed below reads this state holder, so it reports the current
    // offline flag rather than the value from the composition that created it.
    val offNow by rememberUpdatedState(offline)
    // Hand the app-level dependencies to TempMailUi on every composition.
    SideEffect {
        TempMailUi.appCtx = ctx.applicationContext
        TempMailUi.toastFn = toast
        TempMailUi.offlineFn = { offNow } // reads the latest value, not a stale capture
        // Without a per-scope callback, the fallback discards the first argument and forwards only
        // the code to onOtp.
        TempMailUi.onOtpFor = onOtpFor ?: { _, code -> onOtp(code) }
    }
    // Follow the active (tab, incognito) scope.
    LaunchedEffect(scopeKey, incognito) { TempMailUi.bind(scopeKey, incognito) }
    // Nothing to show without a bubble or a mailbox.
    if (!TempMailUi.bubble && TempMailUi.box == null) return
    val scope = rememberCoroutineScope()

    // Captures the slot at call time, so a result lands in the tab that asked for it even if the
    // user switches tabs while creation runs. The busy flag blocks a second concurrent request
    // from the same slot. Offline only sets an error message, leaving busy untouched.

    // Open panel without a mailbox for this scope: create one automatically.
    LaunchedEffect(TempMailUi.scope, TempMailUi.panel) {
        if (TempMailUi.panel && TempMailUi.box == null && !TempMailUi.busy
            && !offline && TempMailUi.scope.isNotEmpty()
        ) {
            newBox(TempMailUi, offline, scope, ctx, toast, onPaste)
        }
    }
    if (!TempMailUi.bubble) return

    // Positions are kept within the parent's constraints.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Constraints are in pixels, so every position and size below is in pixels too.
        val sw = constraints.maxWidth.toFloat()
        val sh = constraints.maxHeight.toFloat()
        // First placement puts the bubble 170 px left of the right edge and 42% down; for a
        // 1080×2000 region that is (910, 840).
        if (TempMailUi.bx < 0f) { TempMailUi.bx = sw - 170f; TempMailUi.by = sh * 0.42f }
        if (TempMailUi.panel) {
            val mailAccent = Color(0xFFE65100)
            val density = LocalDensity.current
            // The minimum window size of 220×200 dp is capped to the region, so the coerceIn calls
            // below never get a minimum larger than their maximum.
            val dpxP = with(density){ 220.dp.toPx() }.coerceAtMost(sw)
            val dpyP = with(density){ 200.dp.toPx() }.coerceAtMost(sh)
            // The first opening sizes the window to 86% of the width and 55% of the height, but
            // never below the minimum, centred horizontally and 12% down. For example, a width of
            // 1080 gives fw 928.8 and fx 75.6.
            if (TempMailUi.fw < 0f) { TempMailUi.fw = (sw*0.86f).coerceAtLeast(dpxP)
                TempMailUi.fh = (sh*0.55f).coerceAtLeast(dpyP); TempMailUi.fx = (sw - TempMailUi.fw)/2f
                TempMailUi.fy = sh*0.12f }
            // Keep size and position inside the current region.
            TempMailUi.fw = TempMailUi.fw.coerceIn(dpxP, sw)
            TempMailUi.fh = TempMailUi.fh.coerceIn(dpyP, sh)
            TempMailUi.fx = TempMailUi.fx.coerceIn(0f, sw - TempMailUi.fw)
            TempMailUi.fy = TempMailUi.fy.coerceIn(0f, sh - TempMailUi.fh)
            val boxMod = Modifier.offset { IntOffset(TempMailUi.fx.toInt(), TempMailUi.fy.toInt()) }
                .size(with(density){ TempMailUi.fw.toDp() },
                      with(density){ TempMailUi.fh.toDp() })
                .shadow(14.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
                // Opaque so the app does not show through the floating window.
                .background(Frost.solid())
                .border(1.5.dp, mailAccent.copy(0.7f), RoundedCornerShape(16.dp))
                .testTag("fw_tempmail")
            Column(boxMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Title bar — the whole strip is the drag handle.
                Row(Modifier.fillMaxWidth().height(40.dp)
                    .background(mailAccent.copy(0.12f))
                    .pointerInput(sw, sh){ detectDragGestures { chg, dr -> chg.consume()
                        // Dragging the title is not bounded here; the coerceIn lines above pull
                        // the window back inside when the layer next composes. The pointerInput
                        // keys restart the detector whenever the region size changes.
                        TempMailUi.fx = TempMailUi.fx + dr.x; TempMailUi.fy = TempMailUi.fy + dr.y } }
                    .testTag("fw_tempmail_title"), Arrangement.Start, Alignment.CenterVertically) {
                    val prof = TempMailUi.box?.provider ?: "—"
                    Text("Temp mail · $prof${if (scopeLabel.isNotEmpty()) " · $scopeLabel" else ""}",
                        Modifier.weight(1f).padding(horizontal = 12.dp), color = Frost.popInk,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    // Closing only hides the window; the bubble and the mailbox remain.
                    Box(Modifier.size(40.dp).clickable { TempMailUi.panel = false }.testTag("fw_tempmail_close"),
                        Alignment.Center) { Text("✕", color = Frost.popInk, fontSize = 16.sp) }
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // onOpen sets reading before the fetch starts, so the message view appears at
                    // once and shows the intro or "Loading…" until open finishes.
                    TempMailPanel(onNew = TempMailNewBox(TempMailUi, offline, scope, ctx, toast, onPaste),
                        onRefresh = { scope.launch { TempMailUi.refresh() } },
                        onPaste = { onPaste(TempMailUi.box?.address ?: "") }, onOtp = onOtp,
                        onOpen = { TempMailUi.reading = it; scope.launch { TempMailUi.open(it) } })
                    // Bottom-right resize handle (grows the window, up to the region).
                    Box(Modifier.align(Alignment.BottomEnd).size(28.dp)
                        .pointerInput(sw, sh){ detectDragGestures { chg, dr -> chg.consume()
                        // Resizing clamps immediately to the minimum and the region size but
                        // ignores the position; if the window then overhangs, the fx and fy clamps
                        // above shift it back.
                        TempMailUi.fw = (TempMailUi.fw + dr.x).coerceIn(dpxP, sw)
                        TempMailUi.fh = (TempMailUi.fh + dr.y).coerceIn(dpyP, sh) } }
                        .testTag("fw_tempmail_resize"), Alignment.BottomEnd) {
                        Text("◢", color = mailAccent, fontSize = 16.sp, modifier = Modifier.padding(3.dp))
                    }
                }
            }
        }
        val d = 48.dp
        val mail = Color(0xFFE65100)
        Box(Modifier.offset { IntOffset(TempMailUi.bx.toInt(), TempMailUi.by.toInt()) }.size(d)
            .shadow(8.dp, CircleShape)
            .clip(CircleShape).background(mail)
            .border(2.dp, Color.White, CircleShape)
            .pointerInput(sw, sh){ detectDragGestures { chg, dr -> chg.consume()
                // Here size is the bubble's own measured pixel size, so the whole 48 dp circle
                // stays inside the region.
                TempMailUi.bx = (TempMailUi.bx + dr.x).coerceIn(0f, sw - size.width)
                TempMailUi.by = (TempMailUi.by + dr.y).coerceIn(0f, sh - size.height) } }
            .pointerInput(Unit){ detectTapGestures { TempMailUi.panel = !TempMailUi.panel } }
            .testTag("tempmail_bubble"),
            Alignment.Center) {
            Text("T", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // The badge counts mails for the active scope and caps the label, so 12 messages show
            // as "9+".
            val count = TempMailUi.mails.size
            if (count > 0) Box(Modifier.align(Alignment.TopEnd).size(16.dp)
                .clip(CircleShape)
                .background(Color(0xFFD50000)), Alignment.Center) {
                Text(if (count > 9) "9+" else "$count",
                    color = Color.White, fontSize = 9.sp) }
        }
    }
}

internal fun newBox(
    ui: TempMailUi,
    offline: Boolean,
    scope: CoroutineScope,
    ctx: Context,
    toast: (String) -> Unit,
    onPaste: (String) -> Unit,
) {
    val s = TempMailUi.slot()
    if (offline) { s.error = "Offline — connect to the internet and tap New"; return }
    if (s.busy) return
    s.busy = true; s.error = ""
    scope.launch {
        // The last provider that worked is tried first.
        val last = ctx.getSharedPreferences("temp_mail_last", Context.MODE_PRIVATE)
            .getString("p", null)
        val b = withContext(Dispatchers.IO) { tempMailBox(last) }
        // Only a success updates the remembered provider and the habit record.
        if (b != null) {
            ctx.getSharedPreferences("temp_mail_last", Context.MODE_PRIVATE)
                .edit().putString("p", b.provider).apply()
            SmartHabits.note(ctx, "mail", b.provider)
        }
        // Busy is cleared before the liveness check, so a surviving slot is never left stuck
        // in the creating state.
        s.busy = false
        // The tab may have died mid-creation: then drop the result.
        if (TempMailUi.slotOrNull(s.tabId) !== s) return@launch
        if (b == null) {
            s.error = "Couldn't create an address:\n${TempMail.lastError}"
            toast("Temp mail: every provider failed — see the panel")
        } else {
            // Clears the previous address's messages, open message and auto-fill memory so
            // nothing from the old inbox carries over.
            s.mails = emptyList(); s.reading = null; s.autoFilled.clear()
            // Write the box into the slot's own scope, then restore the active one.
            val prev = TempMailUi.scope
            TempMailUi.scope = s.tabId
            TempMailUi.box = b
            TempMailUi.scope = prev
            toast("New address ${b.address} (${b.provider})")
            HabitFlow.recordNative("tm_new")
            // Hand the fresh address to the current field if this scope is still active.
            if (HabitFlow.running == null && TempMailUi.scope == s.tabId) {
                onPaste(b.address)
            }
        }
    }
}

@Composable
fun TempMailPanel(
    onNew: () -> Unit, onRefresh: () -> Unit, onPaste: () -> Unit,
    onOtp: (String) -> Unit, onOpen: (TempMail.Mail) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(10.dp).testTag("tempmail_panel"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // "Creating…" appears only while busy with no mailbox yet; while a replacement is being
        // created, the old address stays visible.
        val addr = if (TempMailUi.busy && TempMailUi.box == null) "Creating…"
            else TempMailUi.box?.address ?: "Tap New for an address"
        Text(addr, Modifier.testTag("tempmail_address"),
            color = Frost.popInk, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)

        // Paste and Refresh need a mailbox, but New is always enabled because newBox applies its
        // own offline and busy guards.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onNew, modifier = Modifier.testTag("tm_new")) { Text("New") }
            TextButton(onClick = onPaste, modifier = Modifier.testTag("tm_paste"),
                enabled = TempMailUi.box != null) { Text("Paste") }
            TextButton(onClick = onRefresh, modifier = Modifier.testTag("tm_refresh"),
                enabled = TempMailUi.box != null) { Text("Refresh") }
            Text("auto ⟳", Modifier.align(Alignment.CenterVertically),
                color = Color(0xFF8D6E63), fontSize = 10.sp)
            TextButton(onClick = { TempMailUi.showHist = !TempMailUi.showHist },
                modifier = Modifier.testTag("tm_history")) {
                Text(if (TempMailUi.showHist) "Inbox" else "History") }
        }

        // The history view replaces the whole inbox area, including any error text.
        if (TempMailUi.showHist) { HistoryList(
        onPaste) } else {
        if (TempMailUi.error.isNotBlank()) {
            Text(TempMailUi.error, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(Color.Transparent).padding(6.dp).testTag("tm_error"),
                color = Color(0xFFC62828), fontSize = 11.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }

        // An open message takes precedence over the list. Its codes come from the subject plus the
        // body, falling back to the intro while the body is still blank.
        val open = TempMailUi.reading
        if (open != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { TempMailUi.reading = null }) { Text("✕") }
                Text(open.subject.ifBlank { "(no subject)" }, Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            val codes = TempMail.otps(
                open.subject, open.body.ifBlank { open.intro })
            OtpRow(codes, onOtp)
            SelectionContainer(Modifier.weight(1f).verticalScroll(rememberScrollState())
                .testTag("tm_body")) {
                // The shown text falls back from body to intro to "Loading…", so a message opened
                // before its fetch completes still shows something.
                Text("From ${open.from}\n\n${open.body.ifBlank { open.intro.ifBlank { "Loading…" } }}",
                    color = Frost.popInk, fontSize = 13.sp)
            }
        } else if (TempMailUi.mails.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                Text("Waiting for mail…", color = Color(0xFF8D6E63))
            }
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by message id. Each row's codes are taken from the subject and
                // intro only.
                items(TempMailUi.mails, key = { it.id }) { m ->
                    Text(m.subject, Modifier.clickable { onOpen(m) }, color = Color.White)
                    OtpRow(TempMail.otps(m.subject, m.intro), onOtp)
                }
            }
        }
        }
    }
}

@Composable
fun OtpRow(
    codes: List<String>,
    onOtp: (String) -> Unit,
) {
    // Emits nothing for an empty list, so no empty padded row is left in the layout.
    if (codes.isEmpty()) return
    Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (code in codes) {
            // Tapping a chip hands that single code to onOtp; the test tag includes the code so
            // each chip is addressable.
            Text("🔑 $code",
                Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFF2E7D32))
                    .clickable { onOtp(code) }.padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("tm_otp_$code"),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Recent addresses of this session.
@Composable
private fun ColumnScope.HistoryList(
    onPaste: () -> Unit,
) {
    val clip = LocalClipboardManager.current
    // Remembered so the formatter is not rebuilt on every recomposition; the English locale keeps
    // month abbreviations fixed.
    val fmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale.ENGLISH) }
    Text("Last 10 addresses · tap to copy · hold to open its inbox",
        Modifier.padding(vertical = 2.dp), color = Color(0xFF8D6E63), fontSize = 11.sp)
    if (TempMailUi.history.isEmpty()) {
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
            Text("No addresses yet", color = Color(0xFF8D6E63)) }
        // Declared on ColumnScope so the placeholder and the list can use weight to fill the
        // panel's remaining height.
        return
    }
    LazyColumn(Modifier.weight(1f).testTag("tm_history_list")) {
        // Items are keyed by address, so each address must appear at most once in history.
        items(TempMailUi.history, key = { it.box.address }) { h ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp)) {
                    Text(h.box.address, color = Frost.popInk, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // h.at is read as epoch milliseconds and shown as, for example, "5 Mar,
                    // 14:07" followed by the provider.
                    Text("${fmt.format(Date(h.at))} · ${h.box.provider}",
                        color = Color(0xFF8D6E63), fontSize = 10.sp)
                }
                // Copies only the address text to the system clipboard.
                TextButton(onClick = { clip.setText(AnnotatedString(h.box.address)) },
                    modifier = Modifier.testTag("tm_copy_${h.box.address}")) { Text("Copy") }
            }
        }
    }
}
