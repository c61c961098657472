/*
 * Helpers for flow steps that rank and render "||"-separated selector alternatives, convert steps
 * to and from the editor's Edit form, build display text, edit step lists by index, turn steps
 * into user-turn steps and check them off, and map each step to a playback Plan. Steps are told
 * apart by their kind string, and "computer" steps (plus any unrecognised kind) carry a command in
 * value that HabitFlow.parseComputer splits into a CAct and an argument. toEdit and fromEdit form
 * a round trip: shown strips a lone "*:" or "field:" prefix and normTarget adds one back, while
 * fromEdit reuses the stored selector when the target text is unchanged. The object keeps no
 * mutable state, and the list helpers return new lists without touching their input.
 */
package com.norletia.pro.smart

import com.norletia.pro.smart.HabitFlow.CAct

/**
 * Flow steps ke helpers.
 *
 *   1. TURN model    — computer / user, selector alternatives.
 *   2. Editor        — Step se Edit aur Edit se wapas Step.
 *   3. Labels        — describe / title / turnLabel / detail.
 *   4. User-turn     — user steps ka describe.
 *   5. Iteration     — move / delete / insert / replace.
 *   6. Transform     — asUser / userDone.
 *   7. Playback plan — web vs native vs pause.
 */
object HabitSteps {

    // ---------------- 1. TURN model ----------------

    const val T_COMPUTER = "computer"
    const val T_USER = "user"

    /**
     * Matches a leading lowercase tag name and colon such as "a:" or "button:"; it also matches
     * "css:", "path:", "xy:" and "field:", so callers test those prefixes before falling back to
     * TAG.
     */
    private val TAG = Regex("^[a-z][a-z0-9]*:")

    /** Step kaun chalega: kind "user" ho to user, baaki sab computer. */
    fun turnOf(s: HabitFlow.Step): String = if (s.kind == "user") T_USER else T_COMPUTER

    /** Kya ye user-turn step hai (kind == "user"). */
    fun isUser(s: HabitFlow.Step) = s.kind == "user"

    /** Selector ko "||" alternatives mein baato; khaali alternatives hata do. */
    fun alts(sel: String): List<String> =
        sel.split("||").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Alternative strength — kam = behtar.
     * 0 css · 1 "*:" text ya tagged selector · 2 field hint · 3 path aur baaki · 4 coordinate last.
     */
    private fun rank(a: String): Int = when {
        // Branch order matters: every named prefix here except "*:" also matches TAG, so they must
        // be tested before the TAG check on the last branch, or "css:" would rank 1 instead of 0.
        a.startsWith("css:") -> 0
        a.startsWith("path:") -> 3
        a.startsWith("xy:") -> 4
        a.startsWith("field:") -> 2
        a.startsWith("*:") || TAG.containsMatchIn(a) -> 1
        else -> 3
    }

    /** Replay order: "enter:" prefix hata ke alternatives strongest-first; same rank mein recording order (stable sort). */
    fun resolveOrder(sel: String): List<String> {
        // Example: "enter:xy:10,20||css:#q||*:Go" drops the six-char prefix, ranks the
        // alternatives 4, 0, 1 and returns [css:#q, *:Go, xy:10,20]; the index key keeps equal
        // ranks in recorded order. The result never includes "enter:", so callers that need it
        // test sel themselves.
        val z = sel.startsWith("enter:")
        return alts(if (z) sel.substring(6) else sel)
            .withIndex().sortedWith(compareBy({ rank(it.value) }, { it.index }))
            .map { it.value }
    }

    /** Selector ke alternatives strength order mein dobara jodo ("enter:" prefix bana rehta hai). */
    fun ordered(sel: String): String =
        (if (sel.startsWith("enter:")) "enter:" else "") + resolveOrder(sel).joinToString("||")

    /** "xy:x,y" alternatives hatao; "enter:" prefix bana rehta hai. */
    fun stripXy(sel: String): String {
        // If every alternative is a coordinate, the result is empty or just "enter:".
        val z = sel.startsWith("enter:")
        val kept = alts(if (z) sel.substring(6) else sel).filter { !it.startsWith("xy:") }
        return (if (z) "enter:" else "") + kept.joinToString("||")
    }

    /** Selector match — exact, ya koi non-coordinate alternative common. */
    fun selMatch(a: String, b: String): Boolean {
        // Identical strings match even when both are coordinate-only.
        if (a == b) return true
        // If a has no non-coordinate alternative, ka is empty and the result is false, so two
        // different xy-only selectors never match. Example: "css:#a||xy:1,2" and "*:Go||css:#a"
        // match through css:#a.
        val ka = alts(a.removePrefix("enter:")).filter { !it.startsWith("xy:") }.toSet()
        val kb = alts(b.removePrefix("enter:")).filter { !it.startsWith("xy:") }
        return ka.isNotEmpty() && kb.any { it in ka }
    }

    /** Selector se insaan-padhne naam: text/field pehle, phir tagged, phir css, phir point, warna pehla alternative. */
    fun friendly(sel: String): String {
        val list = alts(sel.removePrefix("enter:"))
        if (list.isEmpty()) return ""
        // Text and field hints are returned without their prefix, e.g. "*:Sign in" gives "Sign
        // in".
        list.firstOrNull { it.startsWith("*:") || it.startsWith("field:") }?.let { return it.substringAfter(':') }
        // Other tagged alternatives such as "a:Help" or "path:..." come next; css and xy are
        // excluded here because TAG matches them too.
        list.firstOrNull { TAG.containsMatchIn(it) && !it.startsWith("css:") && !it.startsWith("xy:") }
            ?.let { return it.substringAfter(':') }
        list.firstOrNull { it.startsWith("css:") }?.let { c ->
            val s = c.substring(4)
            // A [name=...] attribute wins, quotes optional: css:input[name="email"] gives email.
            // Otherwise an id loses its "#" and all backslashes (css:#user\.id gives user.id), and
            // other CSS is shown whole.
            val name = Regex("\\[name=\"?([^\"\\]]+)\"?]").find(s)?.groupValues?.get(1)
            return name ?: if (s.startsWith("#")) s.substring(1).replace("\\", "") else s
        }
        list.firstOrNull { it.startsWith("xy:") }?.let { x ->
            val p = x.substring(3).split(',')
            // Example: "xy:120,340" gives "point (120, 340)".
            return "point (${p.getOrNull(0)}, ${p.getOrNull(1)})"
        }
        // Reached only when no alternative has a recognised prefix; the first raw alternative is
        // shown.
        return list.first()
    }

    /** Friendly naam quotes mein, saath mein " link" / " button" jahan lagu ho. */
    private fun noun(sel: String, field: Boolean): String {
        val list = alts(sel.removePrefix("enter:"))
        val f = friendly(sel)
        // Coordinates read as "at point (x, y)" with no quotes and no suffix.
        if (f.startsWith("point (")) return "at $f"
        // Suffix is chosen in order: fields get none, any "a:" alternative makes it a link, a
        // selector with no css alternative is a button, and a css one is a button only if a "*:"
        // alternative is also present. Example: "*:Go" gives "Go" button, "css:#go" gives just
        // "go".
        val kind = when {
            field -> ""
            list.any { it.startsWith("a:") } -> " link"
            !list.any { it.startsWith("css:") } -> " button"
            list.any { it.startsWith("*:") } -> " button"
            else -> ""
        }
        return "\"$f\"$kind"
    }

    /** User-typed target ko selector mein badlo: coordinates → xy:, css jaisa → css:, baaki text → *: / field:. */
    fun normTarget(t: String, field: Boolean): String {
        val s = t.trim()
        // Blank input gives an empty selector.
        if (s.isEmpty()) return ""
        // Multi-alternative strings, and single ones already carrying a known or tag prefix, pass
        // through unchanged.
        if (s.contains("||")) return s
        if (s.startsWith("css:") || s.startsWith("xy:") || s.startsWith("field:") || s.startsWith("*:") ||
            TAG.containsMatchIn(s)) return s
        // Example: "120, 340" becomes "xy:120,340"; numbers longer than five digits fall through
        // to the text case.
        if (Regex("^\\d{1,5}\\s*,\\s*\\d{1,5}$").matches(s)) return "xy:" + s.replace(" ", "")
        // "#login", ".btn" or anything containing "[" is treated as CSS.
        if (s.startsWith("#") || s.startsWith(".") || s.contains('[')) return "css:$s"
        // Remaining text gets "field:" for typing targets and "*:" for taps, e.g. "Email" becomes
        // "field:Email".
        return (if (field) "field:" else "*:") + s
    }

    // ---------------- 2. Editor Edit / round-trip ----------------

    val ACTIONS = listOf("tap", "type", "enter", "open", "search", "scroll", "back", "wait", "js",
        "tempmail_new", "tempmail_paste", "otp", "note")
    /**
     * Display names keyed by the ACTIONS entries; detail falls back to the raw action for any key
     * not present.
     */
    val ACTION_LABEL = mapOf("tap" to "Tap", "type" to "Type", "enter" to "Enter", "open" to "Open URL",
        "search" to "Search", "scroll" to "Scroll", "back" to "Back", "wait" to "Wait", "js" to "Script",
        "tempmail_new" to "Temp mail", "tempmail_paste" to "Paste mail", "otp" to "OTP",
        "note" to "Free text")

    /** Editor-friendly turn+action+target+value+desc. */
    data class Edit(val turn: String, val action: String, val target: String = "", val value: String = "", val desc: String = "")

    /** Step ko action+target+value+narration mein todo. */
    fun toEdit(s: HabitFlow.Step): Edit = when (s.kind) {
        "tm_new" -> Edit(T_COMPUTER, "tempmail_new", desc = s.desc)
        "tm_paste" -> Edit(T_COMPUTER, "tempmail_paste", desc = s.desc)
        "tm_otp" -> Edit(T_COMPUTER, "otp", desc = s.desc)
        "fill" -> Edit(T_COMPUTER, "type", target = shown(s.sel), value = s.value, desc = s.desc)
        "click" -> if (s.sel.startsWith("enter:"))
            // substring(6) drops the "enter:" prefix so the editor shows only the target.
            Edit(T_COMPUTER, "enter", target = shown(s.sel.substring(6)), desc = s.desc)
        else Edit(T_COMPUTER, "tap", target = shown(s.sel), desc = s.desc)
        "user" -> if (s.act.isBlank()) Edit(T_USER, "note", value = s.value, desc = s.desc)
        else Edit(T_USER, s.act, target = shown(s.sel), value = s.value, desc = s.desc)
        else -> {
            // Kind "computer" and any unrecognised kind land here; value is split into an action
            // and its argument.
            val (act, a) = HabitFlow.parseComputer(s.value)
            when (act) {
                CAct.OPEN -> Edit(T_COMPUTER, "open", value = a, desc = s.desc)
                CAct.SEARCH -> Edit(T_COMPUTER, "search", value = a, desc = s.desc)
                // normTarget then shown, so a command "tap Login" stores "*:Login" and shows as
                // "Login".
                CAct.TAP -> Edit(T_COMPUTER, "tap", target = shown(normTarget(a, false)), desc = s.desc)
                CAct.TYPE -> Edit(T_COMPUTER, "type", value = a, desc = s.desc)
                CAct.ENTER -> Edit(T_COMPUTER, "enter", desc = s.desc)
                CAct.SCROLL -> Edit(T_COMPUTER, "scroll", value = a, desc = s.desc)
                CAct.BACK -> Edit(T_COMPUTER, "back", desc = s.desc)
                CAct.WAIT -> Edit(T_COMPUTER, "wait", value = a, desc = s.desc)
                CAct.JS -> Edit(T_COMPUTER, "js", value = a, desc = s.desc)
                // AUTO has no editor action; it opens as a 1-second wait, so saving the edit
                // stores "wait 1".
                CAct.AUTO -> Edit(T_COMPUTER, "wait", value = "1", desc = s.desc)
            }
        }
    }

    /** Single "*:" / "field:" selector ka sirf naam dikhao; baaki selector poora. */
    fun shown(sel: String): String {
        // Example: "*:Login" gives "Login", "field:Email" gives "Email", "*:Go||css:#go" is
        // unchanged. fromEdit's normTarget adds a prefix back, "field:" for type and enter, "*:"
        // for tap.
        val a = alts(sel)
        return if (a.size == 1 && (a[0].startsWith("*:") || a[0].startsWith("field:"))) a[0].substringAfter(':') else sel
    }

    /** Edit form se Step banao. orig diya + same target → stored selector ("enter:" ke bina) preserve. */
    fun fromEdit(e: Edit, orig: HabitFlow.Step? = null): HabitFlow.Step {
        // True only when the edited target text equals what toEdit shows for orig and orig has a
        // selector; then the recorded selector, with all its alternatives, is reused instead of
        // being rebuilt from the text.
        val keep = orig != null && toEdit(orig).target == e.target && orig.sel.isNotBlank()
        // Descriptions are trimmed and cut to 160 chars; values are capped at 120 for user notes
        // and 200 for other user steps and fills.
        val desc = e.desc.trim().take(160)
        if (e.turn == T_USER) {
            if (e.action == "note") return HabitFlow.Step("user", "", e.value.trim().take(120), desc, "")
            // Only user tap, type and enter keep a selector, with type and enter normalised as
            // fields; the selector is stored without "enter:" because the action lives in act.
            val sel = if (e.action in listOf("tap", "type", "enter"))
                (if (keep) orig!!.sel.removePrefix("enter:") else normTarget(e.target, e.action != "tap")) else ""
            return HabitFlow.Step("user", sel, e.value.trim().take(200), desc, e.action)
        }
        when (e.action) {
            "tempmail_new" -> return HabitFlow.Step("tm_new", "", "", desc)
            "tempmail_paste" -> return HabitFlow.Step("tm_paste", "", "", desc)
            "otp" -> return HabitFlow.Step("tm_otp", "", "", desc)
            "open" -> return HabitFlow.Step("computer", "", "open ${e.value.trim().ifBlank { e.target.trim() }}", desc)
            "search" -> return HabitFlow.Step("computer", "", "search ${e.value.trim().ifBlank { e.target.trim() }}", desc)
            "scroll" -> return HabitFlow.Step("computer", "", "scroll ${if (e.value.trim().lowercase().startsWith("up")) "up" else "down"}", desc)
            "back" -> return HabitFlow.Step("computer", "", "back", desc)
            "js" -> return HabitFlow.Step("computer", "", "js:${e.value.trim()}", desc)
            "wait" -> {
                // Clamped to 0.2–120 seconds and whole numbers lose ".0": "3" gives "wait 3",
                // "0.05" gives "wait 0.2", "500" gives "wait 120", unparsable text gives "wait 2".
                val n = e.value.trim().toDoubleOrNull()?.coerceIn(0.2, 120.0)
                    ?.let { if (it == Math.floor(it)) it.toLong().toString() else it.toString() } ?: "2"
                return HabitFlow.Step("computer", "", "wait $n", desc)
            }
            "enter" -> {
                // Without a target, Enter goes to whatever is focused, stored as a computer
                // command.
                if (e.target.isBlank()) return HabitFlow.Step("computer", "", "enter", desc)
                // A targeted Enter is a click whose selector carries the "enter:" prefix, which
                // describe, plan and userDone read.
                val sel = "enter:" + (if (keep) orig!!.sel.removePrefix("enter:") else normTarget(e.target, true))
                return HabitFlow.Step("click", sel, "", desc)
            }
            "type" -> {
                // Without a target the text goes to the focused field as a "type" command; with
                // one it becomes a fill whose value is not trimmed.
                if (e.target.isBlank()) return HabitFlow.Step("computer", "", "type ${e.value.trim()}", desc)
                val sel = if (keep) orig!!.sel.removePrefix("enter:") else normTarget(e.target, true)
                return HabitFlow.Step("fill", sel, e.value.take(200), desc)
            }
            "tap" -> {
                // A tap with no target is saved as a 1-second wait.
                if (e.target.isBlank()) return HabitFlow.Step("computer", "", "wait 1", desc)
                val sel = if (keep) orig!!.sel.removePrefix("enter:") else normTarget(e.target, false)
                return HabitFlow.Step("click", sel, "", desc)
            }
            else -> return HabitFlow.Step("computer", "", e.value.trim().ifBlank { "wait 1" }, desc)
        }
    }

    /** Action ko target chahiye? (tap/type/enter). */
    fun needsTarget(action: String) = action in listOf("tap", "type", "enter")

    /** Action ki value kaam karti hai? (type=text, open=url, wait=secs, ...). */
    fun needsValue(action: String) = action in listOf("type", "open", "search", "scroll", "wait", "js", "note")

    /** Value field par placeholder — turn ke hisaab se. */
    fun valueHint(turn: String, action: String): String = when (action) {
        "type" -> if (turn == T_USER) "Text (blank = user types their own)" else "Text to type"
        "open" -> "URL (e.g. example.com/login)"
        "search" -> "Search words"
        "wait" -> "Seconds (e.g. 2)"
        "scroll" -> "down / up"
        "note" -> if (turn == T_USER) "What the user must do" else "Command (open x \u00b7 search x \u00b7 tap x \u00b7 type x \u00b7 wait 2)"
        "js" -> "JavaScript"
        else -> "Value"
    }

    // ---------------- 3. Step labels / detail ----------------

    /** Step ki ek line description; anjaan kind par kind hi. */
    fun describe(s: HabitFlow.Step): String = when (s.kind) {
        "tm_new" -> "Create a new Temp Mail address"
        "tm_paste" -> "Paste the temp mail address and continue"
        "tm_otp" -> "Wait for the OTP mail and fill the code"
        "click" -> {
            val sel = s.sel
            // "enter:" clicks read as pressing Enter in the field's friendly name, or "the field"
            // when there is none.
            if (sel.startsWith("enter:")) "Press Enter in ${friendly(sel).ifBlank { "the field" }}"
            else "Tap ${noun(sel, false)}"
        }
        "fill" -> {
            val f = friendly(s.sel).ifBlank { "the field" }
            // The {TEMPMAIL} and {OTP} placeholders get their own wording and an empty value means
            // clearing the field; other text is quoted and cut to 40 chars.
            when (s.value) {
                "{TEMPMAIL}" -> "Type the temp mail address into $f"
                "{OTP}" -> "Fill the OTP code into $f"
                "" -> "Clear $f"
                else -> "Type ${quote(s.value)} into $f"
            }
        }
        "user" -> userDescribe(s)
        "computer" -> {
            // Same parse as toEdit; AUTO reads as skipped, matching plan's "skip".
            val (act, a) = HabitFlow.parseComputer(s.value)
            when (act) {
                CAct.OPEN -> "Open URL $a"
                CAct.SEARCH -> "Search ${quote(a)}"
                // The bare argument is normalised as in plan, so "tap Go" reads Tap "Go" button.
                CAct.TAP -> "Tap ${noun(normTarget(a, false), false)}"
                CAct.TYPE -> "Type ${quote(a)} into the focused field"
                CAct.ENTER -> "Press Enter"
                CAct.SCROLL -> "Scroll $a"
                CAct.BACK -> "Go back"
                CAct.WAIT -> "Wait ${fmtSec(a)}"
                CAct.JS -> "Run page script"
                CAct.AUTO -> "Empty step (skipped)"
            }
        }
        else -> s.kind
    }

    /**
     * Cuts the value to n chars, 40 by default, before quoting.
     */
    private fun quote(v: String, n: Int = 40) = "\"${v.take(n)}\""
    private fun fmtSec(a: String): String {
        // Non-numbers fall back to 2 seconds, as in fromEdit's wait; "3" gives "3s", "1.5" gives
        // "1.5s".
        val d = a.toDoubleOrNull() ?: 2.0
        return (if (d == Math.floor(d)) d.toLong().toString() else "$d") + "s"
    }

    // ---------------- 4. User-turn describe ----------------

    private fun userDescribe(s: HabitFlow.Step): String {
        // Blank act and "note" both show the stored instruction text, or a default prompt to
        // resume.
        if (s.act.isBlank() || s.act == "note") return s.value.ifBlank { "Do your part, then tap Resume" }
        // who is blank when there is no selector, and each branch then uses wording without a
        // target.
        val who = friendly(s.sel)
        return when (s.act) {
            "tap" -> if (who.isBlank()) "Tap where needed" else "Tap ${noun(s.sel, false)}"
            "type" -> { val f = who.ifBlank { "the field" }; if (s.value.isBlank()) "Type your own text into $f" else "Type ${quote(s.value)} into $f" }
            "enter" -> "Press Enter" + (if (who.isBlank()) "" else " in $who")
            "tempmail_new" -> "Create a new Temp Mail address"
            "tempmail_paste" -> "Paste the temp mail address"
            "otp" -> "Fill the OTP code"
            "open" -> "Open URL ${s.value}"
            "search" -> "Search ${quote(s.value)}"
            "scroll" -> "Scroll ${s.value.ifBlank { "down" }}"
            "back" -> "Go back"
            "wait" -> "Wait ${fmtSec(s.value)}"
            "js" -> "Run page script"
            else -> s.value.ifBlank { "Do your part" }
        }
    }

    /** Row heading — desc ho to desc, warna describe(). */
    fun title(s: HabitFlow.Step): String = if (s.desc.isBlank()) describe(s) else s.desc

    /** User ka naam call time pe padha jaata hai (default HabitFlow.userName). */
    fun turnLabel(s: HabitFlow.Step, userName: String = HabitFlow.userName): String =
        if (isUser(s)) "\uD83D\uDC64 ${userName.uppercase()} TURN" else "\uD83D\uDCBB COMPUTER TURN"

    /** Technical detail line — action · target · value, roman. */
    fun detail(s: HabitFlow.Step): String {
        // The action label comes from toEdit, the target from the raw selector in replay order.
        // Example: click "*:Go||css:#go" gives "Tap · target: css:#go › *:Go".
        val e = toEdit(s)
        return buildList {
            add(ACTION_LABEL[e.action] ?: e.action)
            if (s.sel.isNotBlank()) add("target: ${resolveOrder(s.sel).joinToString(" › ") { it.take(40) }}")
            // A note's value is its free text, so it is left out of the detail line.
            if (e.value.isNotBlank() && e.action != "note") add("value: ${e.value.take(40)}")
        }.joinToString(" · ")
    }

    // ---------------- 5. Iteration helpers ----------------

    /** Step i ko step i+d se swap karo. */
    fun move(l: List<HabitFlow.Step>, i: Int, d: Int): List<HabitFlow.Step> {
        // d is an offset, so move(l, 2, -1) swaps steps 2 and 1; if either index is out of range
        // the input list is returned as is.
        val j = i + d
        if (i !in l.indices || j !in l.indices) return l
        val m = l.toMutableList(); val x = m[i]; m[i] = m[j]; m[j] = x; return m
    }

    /** Delete step at index i. */
    fun delete(l: List<HabitFlow.Step>, i: Int): List<HabitFlow.Step> {
        if (i !in l.indices) return l
        // Works on a copy from toMutableList, so the caller's list is never modified.
        return l.toMutableList().also { it.removeAt(i) }
    }

    /** Insert step at index i (range-clamped). */
    fun insert(l: List<HabitFlow.Step>, i: Int, s: HabitFlow.Step): List<HabitFlow.Step> =
        l.toMutableList().also { it.add(i.coerceIn(0, l.size), s) }

    /** Replace step at index i. */
    fun replace(l: List<HabitFlow.Step>, i: Int, s: HabitFlow.Step): List<HabitFlow.Step> {
        // An out-of-range index returns the input list unchanged.
        if (i !in l.indices) return l
        return l.toMutableList().also { it[i] = s }
    }

    // ---------------- 6. Transforms / user-done check ----------------

    /** Step ko user-turn step mein badlo; computer tap/type/enter note bante hain (describe text ke saath). */
    fun asUser(s: HabitFlow.Step): HabitFlow.Step = when (s.kind) {
        "tm_new" -> HabitFlow.Step("user", "", "", "", "tempmail_new")
        "tm_otp" -> HabitFlow.Step("user", "", "", "", "otp")
        "tm_paste" -> HabitFlow.Step("user", "", "", "", "tempmail_paste")
        "click" -> if (s.sel.startsWith("enter:")) HabitFlow.Step("user", s.sel.substring(6), "", "", "enter")
        else HabitFlow.Step("user", s.sel, "", "", "tap")
        "fill" -> HabitFlow.Step("user", s.sel, s.value, "", "type")
        "computer" -> { val e = toEdit(s); HabitFlow.Step("user", "", e.value, "", if (e.action in listOf("tap", "type", "enter")) "note" else e.action)
            .let { st -> if (st.act == "note") st.copy(value = describe(s)) else st } }
        else -> s
    }

    /** User step complete hua ya nahi — done step ka kind aur (jahan sel ho) selector match. */
    fun userDone(u: HabitFlow.Step, done: HabitFlow.Step): Boolean {
        // Non-user steps, blank acts and notes never count as done.
        if (!isUser(u) || u.act.isBlank() || u.act == "note") return false
        // A user step without a selector accepts any target; otherwise selMatch needs a shared
        // non-coordinate alternative. open, search and back accept any computer step whatever its
        // command.
        val selOk = u.sel.isBlank() || selMatch(u.sel, done.sel)
        return when (u.act) {
            "tap" -> done.kind == "click" && !done.sel.startsWith("enter:") && selOk
            "enter" -> done.kind == "click" && done.sel.startsWith("enter:") && selOk
            "type" -> done.kind == "fill" && selOk
            "tempmail_new" -> done.kind == "tm_new"
            "tempmail_paste" -> done.kind == "tm_paste"
            "otp" -> done.kind == "tm_otp"
            "open" -> done.kind == "computer"
            "search" -> done.kind == "computer"
            "back" -> done.kind == "computer"
            else -> false
        }
    }

    // ---------------- 7. Playback plan ----------------
    // Har step ke liye: kahaan chalega (web / native / pause), kaunsa action, targets aur value.

    data class Plan(val where: String, val action: String, val targets: List<String>, val value: String)

    /** Step ka plan. */
    fun plan(s: HabitFlow.Step): Plan = when (s.kind) {
        "click" -> if (s.sel.startsWith("enter:"))
            /**
             * Both plain and "enter:" clicks run on the web side with targets strongest-first and
             * the prefix removed.
             */
            Plan("web", "enter", resolveOrder(s.sel), "")
        else Plan("web", "tap", resolveOrder(s.sel), "")
        "fill" -> Plan("web", "type", resolveOrder(s.sel), s.value)
        "tm_new", "tm_otp", "tm_paste" -> Plan("native", s.kind, emptyList(), "")
        "user" -> Plan("pause", "user", resolveOrder(s.sel), title(s))
        else -> {
            // Kind "computer" and unrecognised kinds are planned from their parsed command.
            val (act, a) = HabitFlow.parseComputer(s.value)
            when (act) {
                CAct.OPEN -> Plan("native", "open", emptyList(), a)
                // The tap argument is normalised the same way describe does it.
                CAct.TAP -> Plan("web", "tap", resolveOrder(normTarget(a, false)), "")
                // TYPE and ENTER carry no selector; the single target "focused" marks that they
                // act on the focused element.
                CAct.TYPE -> Plan("web", "type", listOf("focused"), a)
                CAct.ENTER -> Plan("web", "enter", listOf("focused"), "")
                CAct.SCROLL -> Plan("web", "scroll", emptyList(), a)
                CAct.SEARCH -> Plan("native", "search", emptyList(), a)
                CAct.BACK -> Plan("native", "back", emptyList(), a)
                CAct.WAIT -> Plan("native", "wait", emptyList(), a)
                CAct.JS -> Plan("web", "js", emptyList(), a)
                // AUTO plays as a native "skip" with no targets or value.
                CAct.AUTO -> Plan("native", "skip", emptyList(), "")
            }
        }
    }
}
