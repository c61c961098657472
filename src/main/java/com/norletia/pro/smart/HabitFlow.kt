/*
 * Singleton holding all the state for recording, replaying and learning page steps; the host calls
 * into it from page callbacks and UI. A page step reported through recordWeb goes to the build
 * while one exists, otherwise to the running flow, and only failing both to the learner. Replay
 * moves idx forward through resume, driven by the page callbacks and by delayed posts on the main
 * handler; those posts check the run object, cancelled and idx before advancing. Saved flows,
 * habits and the user name persist in SharedPreferences, which are reachable only after attach,
 * because prefs() is null until then.
 */
package com.norletia.pro.smart

import android.content.Context
import android.os.Handler
import com.norletia.pro.browser.PageAssist
import com.norletia.pro.data.model.SearchEngines
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Auto habits: records what the user does on a page (steps reported by the page script through
 * NxtAssist.habitStep), saves them as named flows, replays them step by step, and learns a
 * sequence the user repeats on the same site. The host wires the hooks (runJs, currentUrl,
 * openUrl, tmNew, status ...); their defaults do nothing.
 */
object HabitFlow {

    /** A computer command's action (Step.kind "computer", command text in value). */
    enum class CAct { OPEN, SEARCH, TAP, TYPE, ENTER, SCROLL, BACK, WAIT, JS, AUTO }

    /** One step: kind click/fill/computer/user/tm_new/tm_paste/tm_otp; act is the user-turn action. */
    data class Step(
        val kind: String,
        val sel: String,
        val value: String,
        val desc: String = "",
        val act: String = "",
        val rm: String = "",
    ) {
        /** What makes two steps the same for learning: kind, selector without points, typed-free value. */
        fun key(): String = kind + "|" + HabitSteps.stripXy(sel) + "|" + (if (kind == "fill") "" else value)
    }

    /** A learned (or running) sequence of steps on a host. */
    data class Habit(val host: String, val steps: List<Step>, val count: Int = 0, val enabled: Boolean = true)

    /** A flow the user saved by title. */
    data class Saved(val title: String, val desc: String, val host: String, val steps: List<Step>)

    // ---- hooks set by the host -------------------------------------------------------------
    @Volatile var runJs: (String) -> Unit = RunJsCallback
    @Volatile var currentUrl: () -> String? = CurrentUrlProvider
    @Volatile var isHome: () -> Boolean = IsHomeProvider
    /** (incognito, tor, private profile): no learning while any is true. */
    @Volatile var ctxInfo: () -> Triple<Boolean, Boolean, Boolean> = CtxInfoProvider
    @Volatile var openUrl: (String) -> Unit = OpenUrlCallback
    @Volatile var tmNew: ((String?) -> Unit) -> Unit = TmNewCallback
    @Volatile var tmAddress: () -> String? = TempMailAddressProvider
    @Volatile var status: (String?) -> Unit = StatusCallback
    @Volatile var badgeUi: (Int?) -> Unit = BadgeUiCallback
    @Volatile var aUi: (Boolean, Boolean) -> Unit = AUiCallback
    @Volatile var runInfoUi: (String?) -> Unit = RunInfoUiCallback
    @Volatile var offerUi: (Habit, Int) -> Unit = OfferUiCallback

    /**
     * Every delayed replay step and the learner's ticker are posted on this handler.
     */
    val main: Handler by lazy(MainHandlerProvider)

    /** Auto-sleep holds the learner's ticker ([HabitFlowTicker] stops at its next run); waking starts it again. */
    @Volatile var asleep = false
        private set
    fun sleep(on: Boolean) {
        asleep = on
        // Restarts the ticker only when none is running and there are runs to watch; the ticking
        // flag keeps a second ticker chain from starting.
        if (!on && !ticking && learner.run.isNotEmpty()) { ticking = true; main.postDelayed(HabitFlowTicker(), 5_000) }
    }

    private const val PREFS = "habit_flow"
    /**
     * Null until attach, so before that, settings fall back to their defaults and store writes
     * nothing.
     */
    private var app: Context? = null

    /** Remembers the application context the stores use. */
    fun attach(ctx: Context) {
        // Only the first attach loads the stores; later calls leave app and the loaded lists as
        // they are.
        if (app == null) { app = ctx.applicationContext; load() }
    }

    // ---- state -----------------------------------------------------------------------------
    var building: MutableList<Step>? = null
        private set
    /**
     * Index of the newest captured step in the build, or -1 when there is none.
     */
    var lastCaptured = -1
        private set
    /**
     * Non-null while a flow replays; stop sets it back to null.
     */
    var running: Habit? = null
        private set
    var runningTitle: String? = null
        private set
    /**
     * Set by stop and cleared by startFlow; delayed callbacks check it before advancing.
     */
    var cancelled = false
        private set
    var ticking = false
    var userName = "You"
        private set
    var saved: List<Saved> = emptyList()
        private set
    var habits: List<Habit> = emptyList()
        private set
    /**
     * When set, a finished flow starts again from step 0 instead of stopping.
     */
    private var loop = false
    /** The step the running flow is at. */
    var idx = 0
        private set
    /**
     * True while replay waits for the user's turn, or for the OTP mail; recordWeb and userDone
     * only resume while it is set.
     */
    private var paused = false

    // ---- helpers ---------------------------------------------------------------------------
    fun host(url: String): String = try {
        java.net.URI(url.trim()).host?.lowercase()?.removePrefix("www.") ?: ""
    } catch (_: Throwable) { "" }

    fun stepLabel(s: Step): String = HabitSteps.title(s)

    /** "open x", "search x", "tap x", "type x", "enter", "scroll up", "back", "wait 2", "js:…"; blank = AUTO. */
    fun parseComputer(v: String): Pair<CAct, String> {
        val t = v.trim()
        // The "js:" prefix is case-sensitive: "JS:x" falls through to the word checks and ends up
        // as AUTO.
        if (t.startsWith("js:")) return CAct.JS to t.substring(3)
        if (t.isEmpty()) return CAct.AUTO to ""
        // "Search cheap flights" gives the word "search" and the rest "cheap flights"; a bare
        // "scroll" becomes SCROLL "down".
        val word = t.substringBefore(' ').lowercase()
        val rest = t.substringAfter(' ', "").trim()
        return when (word) {
            "open", "go", "visit" -> CAct.OPEN to rest
            "search" -> CAct.SEARCH to rest
            "tap", "click" -> CAct.TAP to rest
            "type" -> CAct.TYPE to rest
            "enter" -> CAct.ENTER to rest
            "scroll" -> CAct.SCROLL to rest.ifBlank { "down" }
            "back" -> CAct.BACK to rest
            "wait" -> CAct.WAIT to rest
            else -> if (!t.contains(' ') && (t.startsWith("http") || t.contains('.'))) CAct.OPEN to t else CAct.AUTO to t
        }
    }

    private fun prefs() = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- settings ----------------------------------------------------------------------------
    fun globalOn(ctx: Context): Boolean { attach(ctx); return prefs()?.getBoolean("global", true) ?: true }
    fun setGlobal(ctx: Context, on: Boolean) {
        attach(ctx); prefs()?.edit()?.putBoolean("global", on)?.apply()
        // Turning learning off drops the runs being watched, but keeps the learned counts.
        if (!on) learner.run.clear()
    }
    fun volKey(ctx: Context): Boolean { attach(ctx); return prefs()?.getBoolean("volkey", false) ?: false }
    fun setVolKey(ctx: Context, on: Boolean) { attach(ctx); prefs()?.edit()?.putBoolean("volkey", on)?.apply() }
    fun setUserName(ctx: Context, name: String) {
        // A blank name falls back to "You", and any name is cut to 24 characters.
        attach(ctx); userName = name.trim().ifBlank { "You" }.take(24)
        prefs()?.edit()?.putString("user", userName)?.apply(); HabitUi.buildRev++
    }
    fun openManager() { HabitUi.manager = true }

    // ---- recording ---------------------------------------------------------------------------
    /** Starts an empty build and installs the page recorder. */
    fun startNew() {
        building = mutableListOf(); lastCaptured = -1
        // The recorder returns early once window.__nxtHabitRec is set, so startNew and modeC can
        // inject it again on the same page.
        runJs(RECORDER)
        status("Recording — do the steps on the page")
    }

    /** Continues recording into the current build (a new one when there is none). */
    fun modeC() {
        if (building == null) { startNew(); return }
        runJs(RECORDER); status("Recording continues")
    }

    fun editBuild(f: (MutableList<Step>) -> Unit) {
        val b = building ?: return
        // Keeps lastCaptured inside the list after an edit: with 5 steps and lastCaptured 4,
        // deleting two steps sets it to 2, and emptying the list sets it to -1.
        f(b); if (lastCaptured >= b.size) lastCaptured = b.size - 1
        HabitUi.buildRev++
    }

    /** Adds a user-turn note to the build. */
    fun addUser(note: String) {
        if (building == null) startNew()
        editBuild { it.add(Step("user", "", note, "", "")) }
    }

    /** Ends recording: a non-empty build goes to the save panel. */
    fun okBuild(): Boolean {
        val b = building
        if (b.isNullOrEmpty()) { status("Nothing recorded yet"); return false }
        // Only the save panel opens here; the build stays in place until saveBuild or cancelBuild.
        HabitUi.panel = "save"
        return true
    }

    fun cancelBuild() {
        building = null; lastCaptured = -1; HabitUi.buildRev++
        status("Recording cancelled")
    }

    /** Saves the build under [title] (replacing one of the same title). */
    fun saveBuild(title: String, desc: String): Boolean {
        val b = building
        if (b.isNullOrEmpty()) { status("Nothing to save"); return false }
        val h = host(currentUrl() ?: "")
        // An empty title becomes the host, or "Flow", plus the first free number counting from
        // saved.size + 1. With 2 saved flows on example.com and "example.com 3" taken, the title
        // is "example.com 4".
        val t = title.trim().ifBlank { generateSequence(saved.size + 1) { it + 1 }
            .map { (if (h.isBlank()) "Flow" else h) + " " + it }.first { n -> saved.none { it.title == n } } }
        // A flow with the same title is replaced, and the new one is appended at the end.
        saved = saved.filterNot { it.title == t } + Saved(t, desc.trim(), h, b.toList())
        building = null; lastCaptured = -1
        store(); HabitUi.buildRev++
        refreshBadge(h)
        status("Saved \u201c$t\u201d")
        return true
    }

    /** Replaces the saved flow [oldTitle] with the edited [f]. */
    fun updateSaved(oldTitle: String, f: Saved) {
        // Removes both the old title and any other flow already holding the new title, so renaming
        // onto an existing title overwrites that flow.
        saved = saved.filterNot { it.title == oldTitle || it.title == f.title } + f; store()
    }

    fun deleteSaved(title: String) {
        saved = saved.filterNot { it.title == title }; store()
        if (runningTitle == title) stopFlow()
    }

    /** A step reported by the page script. Passwords are never kept. */
    fun recordWeb(url: String?, kind: String, sel: String, value: String, password: Boolean) {
        // Values are cut to 200 characters, and password fields store an empty value.
        val step = Step(kind, sel, if (password) "" else value.take(200))
        val b = building
        if (b != null) {
            val last = b.lastOrNull()
            // Typing into the same field again replaces the earlier fill.
            if (last != null && kind == "fill" && last.kind == "fill" && HabitSteps.selMatch(last.sel, sel)) b[b.size - 1] = step
            else b.add(step)
            // Marks the step just added or replaced as the newest capture.
            lastCaptured = b.size - 1; HabitUi.buildRev++
            return
        }
        // During replay, steps are neither recorded nor learned; they are only used to tell
        // whether a paused user turn is done.
        val r = running
        if (r != null) {
            val cur = r.steps.getOrNull(idx)
            if (paused && cur != null && HabitSteps.userDone(cur, step)) resume(idx + 1)
            return
        }
        // Learning needs attach to have run, because globalOn and prefs depend on app.
        val a = app ?: return
        val (inc, tor, priv) = ctxInfo()
        // Nothing is learned in incognito, Tor or a private profile, or while learning is switched
        // off.
        if (inc || tor || priv || !globalOn(a)) return
        val h = host(url ?: "")
        if (h.isBlank()) return
        learner.add(h, step, System.currentTimeMillis())
        // The ticking flag keeps this to one ticker chain, and the first tick comes 5 s after the
        // first learned step.
        if (!ticking) { ticking = true; main.postDelayed(HabitFlowTicker(), 5_000) }
    }

    /** A native step (e.g. "tm_new") done by the app while recording. */
    fun recordNative(kind: String) {
        // Ignored when not recording; during replay or learning, native steps are not kept.
        val b = building ?: return
        b.add(Step(kind, "", "")); lastCaptured = b.size - 1; HabitUi.buildRev++
    }

    // ---- replay ------------------------------------------------------------------------------
    fun setLoop(on: Boolean) { loop = on }

    fun startFlow(f: Saved) {
        if (f.steps.isEmpty()) { status("\u201c${f.title}\u201d has no steps"); return }
        // The running Habit is built with count 0 and the flow's host, and runningTitle keeps the
        // saved title for the finish message.
        running = Habit(f.host, f.steps); runningTitle = f.title
        cancelled = false; paused = false
        status("Auto: ${f.title}")
        val cur = host(currentUrl() ?: "")
        val first = HabitSteps.plan(f.steps[0])
        if (f.host.isNotBlank() && cur != f.host && !(first.where == "native" && first.action == "open")) {
            openUrl("https://" + f.host)
            main.postDelayed({ resume(0) }, 2_500)
        } else resume(0)
    }

    /** Runs the saved flow (or enabled learned habit) for the page shown now. */
    fun runForCurrent() {
        val h = host(currentUrl() ?: "")
        // Saved flows come before learned habits, and a blank host never matches either.
        val f = saved.firstOrNull { it.host == h && h.isNotBlank() }
            ?: habits.firstOrNull { it.host == h && it.enabled && h.isNotBlank() }?.let { Saved(it.host, "", it.host, it.steps) }
        if (f == null) { status("No auto habit for this page"); return }
        startFlow(f)
    }

    /** Runs step [i] (the end of the flow when past the last step). */
    fun resume(i: Int) {
        val r = running ?: return
        if (cancelled) return
        // The aUi hook gets (true, false) here, (true, true) while paused, and (false, false) on
        // stop.
        paused = false; aUi(true, false)
        if (i >= r.steps.size) {
            // With loop on, idx goes back to 0 at once, and step 0 runs 2 s later.
            if (loop) { status("Auto: starting again"); main.postDelayed({ resume(0) }, 2_000); idx = 0; return }
            val t = runningTitle
            stop("Auto finished" + (t?.let { ": $it" } ?: ""))
            return
        }
        idx = i
        val s = r.steps[i]
        runInfoUi("${i + 1}/${r.steps.size} · ${HabitSteps.title(s)}")
        val p = HabitSteps.plan(s)
        // The plan decides where the step runs. "web" steps go to the page player, with
        // placeholders filled in. "pause" steps inject the recorder again, so the user's actions
        // come back through recordWeb. Everything else runs in the app.
        when (p.where) {
            "web" -> runJs(playJs(i, p.action, p.targets, fill(p.value)))
            "pause" -> {
                paused = true; aUi(true, true)
                runJs(RECORDER)
                status(p.value)
            }
            else -> native(r, i, p)
        }
    }

    /**
     * {TEMPMAIL} becomes the current temp-mail address, or "" when there is none.
     */
    private fun fill(v: String): String = v.replace("{TEMPMAIL}", tmAddress() ?: "")

    private fun native(r: Habit, i: Int, p: HabitSteps.Plan) {
        // Advances 1.5 s later, but only if this same run object is still running and not
        // cancelled. A flow that was stopped or restarted in the meantime is therefore not pushed
        // forward by this post.
        val next = { main.postDelayed({ if (running === r && !cancelled) resume(i + 1) }, 1_500) }
        when (p.action) {
            "open" -> { val u = p.value.trim(); openUrl(if (u.contains("://")) u else "https://$u"); next() }
            "search" -> { openUrl(SearchEngines.byId("google").searchUrl + URLEncoder.encode(p.value, "UTF-8")); next() }
            "back" -> { runJs("history.back();"); next() }
            "wait" -> {
                // The value is in seconds, defaulting to 2: "1.5" waits 1500 ms, and a non-number
                // waits 2000 ms.
                val ms = ((p.value.toDoubleOrNull() ?: 2.0) * 1000).toLong()
                main.postDelayed({ if (running === r && !cancelled) resume(i + 1) }, ms)
            }
            "tm_new" -> tmNew(TempMailCallback(r, i))
            "tm_paste" -> { runJs(PageAssist.pasteJs(tmAddress() ?: "", false)); next() }
            "tm_otp" -> { paused = true; aUi(true, true); status("Waiting for the OTP mail — tap Resume when it is filled") }
            else -> resume(i + 1)
        }
    }

    /** The page reached step [i]. */
    fun at(i: Int) {
        val r = running ?: return
        // Only indices inside the step list update idx and the progress text.
        if (i in r.steps.indices) { idx = i; runInfoUi("${i + 1}/${r.steps.size} · ${HabitSteps.title(r.steps[i])}") }
    }

    /** The page finished step [i]. */
    fun done(i: Int) {
        val r = running ?: return
        // A done report for any step other than the current one is ignored.
        if (cancelled || i != idx) return
        // idx is checked again after the 700 ms wait, so a duplicate done report or a later at()
        // cannot advance the flow twice.
        main.postDelayed({ if (running === r && !cancelled && idx == i) resume(i + 1) }, 700)
    }

    /** The user finished their turn at step [i]. */
    fun userDone(i: Int) {
        // Resumes only while paused at exactly this step.
        if (running == null || cancelled || i != idx || !paused) return
        resume(i + 1)
    }

    /** The page could not do step [j]: go on with the next one. */
    fun skip(j: Int) {
        // Skips only the current step; a late skip report for an earlier step is ignored.
        if (running == null || cancelled || j != idx) return
        status("Step ${j + 1} not found — skipped")
        resume(j + 1)
    }

    fun stop(msg: String?) {
        val was = running != null
        // Clears every replay field; cancelled stays true until the next startFlow.
        running = null; runningTitle = null; cancelled = true; paused = false; idx = 0
        // The page stop hook is called only when a flow was running; the player defines it to halt
        // its retries.
        if (was) runJs("window.__nxtHabitStop&&window.__nxtHabitStop();")
        aUi(false, false); runInfoUi(null); status(msg)
    }

    fun stopFlow() { stop("Auto stopped") }

    // ---- learning ----------------------------------------------------------------------------
    class Learner {
        /**
         * One watched run per host: the steps seen so far and the time of its last step.
         */
        class Run(val host: String, val steps: MutableList<Step>, var last: Long)
        /** Runs being watched, by host. */
        val run = LinkedHashMap<String, Run>()
        /** How often each step sequence was seen. */
        val counts = HashMap<String, Int>()

        fun add(host: String, s: Step, now: Long) {
            val r = run.getOrPut(host) { Run(host, mutableListOf(), now) }
            /**
             * A step with the same key as the previous one is not added again, and a run keeps at
             * most 30 steps.
             */
            if (r.steps.lastOrNull()?.key() != s.key() && r.steps.size < 30) r.steps.add(s)
            r.last = now
        }

        /** Closes runs idle for [IDLE_MS]; a sequence seen [REPEAT] times is returned as a habit. */
        fun tick(now: Long): Habit? {
            var out: Habit? = null
            val it = run.values.iterator()
            while (it.hasNext()) {
                val r = it.next()
                // Runs with a step in the last 20 s stay open; older runs are removed below.
                if (now - r.last < IDLE_MS) continue
                it.remove()
                // Runs with fewer than two steps are dropped without being counted.
                if (r.steps.size < 2) continue
                // The fingerprint is the host followed by the steps joined with ">" through
                // FingerprintSelector; counts are keyed by it.
                val fp = r.host + "|" + r.steps.joinToString(">", transform = FingerprintSelector)
                val c = (counts[fp] ?: 0) + 1
                counts[fp] = c
                // With REPEAT 2, the second closing of the same fingerprint gives a habit. Only
                // the first such habit per tick is returned, but every closed run is still
                // counted.
                if (c >= REPEAT && out == null) out = Habit(r.host, r.steps.toList(), c)
            }
            return out
        }

        companion object { const val IDLE_MS = 20_000L; const val REPEAT = 2 }
    }

    val learner = Learner()

    /** A repeated sequence was found: keep it and offer it. */
    fun learned(h: Habit) {
        // A habit identical to one already kept for the host is neither stored again nor offered
        // again.
        if (habits.any { it.host == h.host && it.steps == h.steps }) return
        // A new habit replaces any earlier habit for the same host.
        habits = habits.filterNot { it.host == h.host } + h
        store()
        HabitUi.learnOffer = h
        offerUi(h, h.count)
        status("Learned a habit on ${h.host}")
    }

    fun forget(host: String) { habits = habits.filterNot { it.host == host }; store(); refreshBadge(host) }

    fun setEnabled(host: String, on: Boolean) {
        habits = habits.map { if (it.host == host) it.copy(enabled = on) else it }; store(); refreshBadge(host)
    }

    /** Shows how many flows the page's host has (null for none). */
    fun refreshBadge(host: String) {
        // Saved flows plus enabled habits for the host: 2 saved and 1 enabled habit give 3. A
        // blank host or a count of 0 sends null.
        val n = saved.count { it.host == host } + habits.count { it.host == host && it.enabled }
        badgeUi(if (host.isBlank() || n == 0) null else n)
    }

    /**
     * The learned counts are written only here; store leaves them out.
     */
    fun saveCounts() {
        val o = JSONObject(); learner.counts.forEach { (k, v) -> o.put(k, v) }
        prefs()?.edit()?.putString("counts", o.toString())?.apply()
    }

    // ---- store -------------------------------------------------------------------------------
    private fun stepsJson(l: List<Step>) = JSONArray().also { a ->
        l.forEach { a.put(JSONObject().put("k", it.kind).put("s", it.sel).put("v", it.value).put("d", it.desc).put("a", it.act).put("r", it.rm)) }
    }

    /**
     * Missing keys in a step object read as "" through optString.
     */
    private fun stepsOf(a: JSONArray?): List<Step> = if (a == null) emptyList() else (0 until a.length()).map {
        val o = a.getJSONObject(it)
        Step(o.optString("k"), o.optString("s"), o.optString("v"), o.optString("d"), o.optString("a"), o.optString("r"))
    }

    private fun store() {
        // Writes saved flows and habits together in a single edit; the learned counts are not
        // included.
        val sa = JSONArray(); saved.forEach { sa.put(JSONObject().put("t", it.title).put("d", it.desc).put("h", it.host).put("s", stepsJson(it.steps))) }
        val ha = JSONArray(); habits.forEach { ha.put(JSONObject().put("h", it.host).put("c", it.count).put("e", it.enabled).put("s", stepsJson(it.steps))) }
        prefs()?.edit()?.putString("saved", sa.toString())?.putString("habits", ha.toString())?.apply()
    }

    private fun load() {
        val p = prefs() ?: return
        // The lists are read one after another inside runCatching, so bad JSON in habits keeps the
        // saved list already read, and the user name is read either way.
        runCatching {
            val sa = JSONArray(p.getString("saved", "[]"))
            saved = (0 until sa.length()).map { val o = sa.getJSONObject(it); Saved(o.optString("t"), o.optString("d"), o.optString("h"), stepsOf(o.optJSONArray("s"))) }
            val ha = JSONArray(p.getString("habits", "[]"))
            habits = (0 until ha.length()).map { val o = ha.getJSONObject(it); Habit(o.optString("h"), stepsOf(o.optJSONArray("s")), o.optInt("c"), o.optBoolean("e", true)) }
            val c = JSONObject(p.getString("counts", "{}") ?: "{}")
            c.keys().forEach { k -> learner.counts[k] = c.optInt(k) }
        }
        // The user name is read outside runCatching, and falls back to "You" when none is stored.
        userName = p.getString("user", null) ?: "You"
    }

    // ---- page scripts --------------------------------------------------------------------------
    /**
     * Recorder: reports taps, typed values and Enter as steps (NxtAssist.habitStep). Each selector
     * carries alternatives joined by "||": css id/name, "*:" text, "a:" link text, "field:" hint, "xy:" point.
     */
    val RECORDER: String = """
(function(){if(window.__nxtHabitRec)return;window.__nxtHabitRec=1;var B=window.NxtAssist;if(!B||!B.habitStep)return;
function txt(e){return ((e.innerText||e.value||e.getAttribute('aria-label')||'')+'').trim().replace(/\s+/g,' ').slice(0,60);}
function css(e){if(e.id)return 'css:#'+CSS.escape(e.id);var n=e.getAttribute&&e.getAttribute('name');if(n)return 'css:'+e.tagName.toLowerCase()+'[name="'+n+'"]';return '';}
function hint(e){return (e.getAttribute('placeholder')||e.getAttribute('aria-label')||e.name||'').trim().slice(0,60);}
function sel(e,x,y,field){var a=[],c=css(e);if(c)a.push(c);
 if(field){var h=hint(e);if(h)a.push('field:'+h);}else{var t=txt(e);if(t)a.push((e.tagName==='A'?'a:':'*:')+t);}
 if(x!=null)a.push('xy:'+Math.round(x)+','+Math.round(y));return a.join('||');}
function isField(e){return e&&(e.tagName==='TEXTAREA'||(e.tagName==='INPUT'&&!/^(button|submit|checkbox|radio|reset|image|file|hidden)$/i.test(e.type||'')));}
function pw(e){return e&&e.type==='password'?1:0;}
document.addEventListener('click',function(ev){var e=ev.target.closest?ev.target.closest('a,button,input,[role=button],label,select,textarea,[onclick]')||ev.target:ev.target;
 if(isField(e))return;try{B.habitStep('click',sel(e,ev.clientX,ev.clientY,false),'',0);}catch(x){}},true);
document.addEventListener('change',function(ev){var e=ev.target;if(!isField(e)&&e.tagName!=='SELECT')return;try{B.habitStep('fill',sel(e,null,null,true),String(e.value||''),pw(e));}catch(x){}},true);
document.addEventListener('keydown',function(ev){var e=ev.target;if(ev.key!=='Enter'||!isField(e))return;
 try{B.habitStep('fill',sel(e,null,null,true),String(e.value||''),pw(e));B.habitStep('click','enter:'+sel(e,null,null,true),'',0);}catch(x){}},true);
})();
"""

    /** Player for one web step: finds the first target that exists (retrying while the page loads), acts, and reports. */
    fun playJs(i: Int, action: String, targets: List<String>, value: String): String {
        // Targets go in as a JSON array literal, and action and value go through JSONObject.quote,
        // so quotes in the value stay inside JS string literals.
        val t = JSONArray(targets).toString()
        // The player reports habitAt first, then looks for a target up to 20 times, 400 ms apart,
        // before reporting habitSkip. Scroll and js steps act without an element, and
        // __nxtHabitStop ends the retries by setting n to 999.
        return """
(function(){var B=window.NxtAssist,I=$i,T=$t,A=${JSONObject.quote(action)},V=${JSONObject.quote(value)},n=0;
window.__nxtHabitStop=function(){n=999;};try{B&&B.habitAt(I);}catch(x){}
function norm(s){return (s||'').trim().replace(/\s+/g,' ').toLowerCase();}
function vis(e){var r=e.getBoundingClientRect();return r.width>0&&r.height>0;}
function byText(q,sel){q=norm(q);var l=[].slice.call(document.querySelectorAll(sel)).filter(vis);
 return l.filter(function(e){return norm(e.innerText||e.value||e.getAttribute('aria-label'))===q;})[0]||l.filter(function(e){return norm(e.innerText||e.value).indexOf(q)>=0;})[0]||null;}
function find(a){try{if(a==='focused')return document.activeElement;
 if(a.indexOf('css:')===0)return document.querySelector(a.slice(4));
 if(a.indexOf('xy:')===0){var p=a.slice(3).split(',');return document.elementFromPoint(+p[0],+p[1]);}
 if(a.indexOf('field:')===0){var q=norm(a.slice(6));return [].slice.call(document.querySelectorAll('input,textarea,select')).filter(function(e){return vis(e)&&[e.placeholder,e.name,e.getAttribute('aria-label')].some(function(s){return norm(s)===q;});})[0]||null;}
 if(a.indexOf('a:')===0)return byText(a.slice(2),'a');
 if(a.indexOf('*:')===0)return byText(a.slice(2),'button,a,[role=button],input[type=submit],input[type=button],label');
 }catch(x){}return null;}
function setVal(el,v){var p=el.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:el.tagName==='SELECT'?HTMLSelectElement.prototype:HTMLInputElement.prototype;var d=Object.getOwnPropertyDescriptor(p,'value');
 el.focus();d&&d.set?d.set.call(el,v):(el.value=v);el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));}
function act(el){if(A==='scroll'){window.scrollBy(0,(/^up/i.test(V)?-1:1)*window.innerHeight*0.8);return;}
 if(A==='js'){(new Function(V))();return;}
 if(A==='tap'){el.scrollIntoView({block:'center'});el.click();return;}
 if(A==='type'){setVal(el,V);return;}
 if(A==='enter'){var o={key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true};el.dispatchEvent(new KeyboardEvent('keydown',o));el.dispatchEvent(new KeyboardEvent('keyup',o));
  if(el.form&&el.form.requestSubmit)try{el.form.requestSubmit();}catch(x){}}}
function go(){if(n>=999)return;var el=null;for(var k=0;k<T.length&&!el;k++)el=find(T[k]);
 if(!el&&A!=='scroll'&&A!=='js'){if(T.length&&++n<20){setTimeout(go,400);return;}try{B&&B.habitSkip(I);}catch(x){}return;}
 try{act(el);}catch(x){}try{B&&B.habitDone(I);}catch(x){}}
go();})();
"""
    }
}
