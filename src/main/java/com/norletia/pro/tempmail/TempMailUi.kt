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
            appCtx?.let { ctx -> restore(ctx, tabId)?.also { s.box = it; s.loadedFor = it.address; startPoll(s) } }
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
