package com.norletia.pro.keyboard

import android.content.Context
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.BackspaceCommand
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.DeleteSurroundingTextCommand
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.SetSelectionCommand
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.norletia.pro.downloads.RequestHeaders
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app keyboard. While enabled it claims Compose text inputs through [Input] and
 * WebView fields through a web message bridge; while disabled every call is passed
 * straight through to the system IME.
 */
object NxtKb {

    /** Where keystrokes land. The phone's Compose field, or a WebView field via JSON. */
    sealed class Target {
        class App(
            val ime: ImeOptions,
            val onEdit: (List<EditCommand>) -> Unit,
            val onAction: (ImeAction) -> Unit,
            var value: TextFieldValue,
        ) : Target()

        class Web(val wv: WeakReference<WebView>, val send: (String) -> Unit, val password: Boolean) : Target()
    }

    var enabled by mutableStateOf(false); private set
    var haptic by mutableStateOf(true); private set
    var visible by mutableStateOf(false); private set
    @Volatile var target: Target? = null; private set

    var dialogHosts by mutableIntStateOf(0)

    /** The input engine. */
    val engine = KbEngine()

    /** Bumped after every state change so observers recompose. */
    var tick by mutableIntStateOf(0); private set

    /** The focused field in window px, its text and caret; [known] is false when its rect is not trusted. */
    data class Field(val top: Float, val bottom: Float, val text: String, val caret: Int, val password: Boolean, val known: Boolean = true)
    var field by mutableStateOf<Field?>(null)
    var kbTopPx by mutableStateOf(Float.MAX_VALUE) // panel top in window px (Float.MAX = hidden)
    var webHint by mutableStateOf("enter"); private set
    val HINTS = setOf("go", "search", "next", "done", "send", "previous", "enter")

    /** Variant popup: the held key followed by its variants; empty when closed. */
    var popup by mutableStateOf<List<String>>(emptyList())

    // ── persistence ───────────────────────────────────────────────────────
    private const val PREFS = "norletia_kb"
    @Volatile private var appCtx: Context? = null
    var heightScale by mutableStateOf(1f); private set   // 0.7..1.8 panel height multiplier
    var systemGapDp by mutableStateOf(0f); private set    // extra gap, 0..160dp
    const val MIN_SCALE = 0.7f
    const val MAX_SCALE = 1.8f
    const val MAX_GAP_DP = 160f

    fun clampScale(v: Float): Float = if (v.isNaN()) 1f else v.coerceIn(MIN_SCALE, MAX_SCALE)

    /** Next scale after a vertical drag: dragging up (dy < 0) grows the panel; a drag of
     *  one base height changes the scale by 1. Clamped. */
    fun dragScale(cur: Float, dyPx: Float, baseHeightPx: Float): Float =
        clampScale(if (baseHeightPx <= 0f) cur else cur - dyPx / baseHeightPx)

    fun setHeightScale(ctx: Context?, v: Float, save: Boolean = true) {
        heightScale = clampScale(v); tick++
        if (save && ctx != null) try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat("h_scale", heightScale).apply() } catch (_: Throwable) {}
    }

    fun clampGap(v: Float): Float = if (v.isNaN()) 0f else v.coerceIn(0f, MAX_GAP_DP)

    fun setSystemGap(ctx: Context?, v: Float) {
        systemGapDp = clampGap(v)
        if (ctx != null) try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat("sys_gap", systemGapDp).apply() } catch (_: Throwable) {}
    }

    /** Is the field hidden under the panel? Only a field with a known rect can count as covered. */
    fun covered(f: Field?, kbTop: Float): Boolean =
        f != null && f.known && kbTop < Float.MAX_VALUE && f.bottom > kbTop + 1f

    /** The field's text with a caret mark inserted; password text is masked. */
    fun mirrorText(f: Field): String {
        val s = if (f.password) "\u2022".repeat(f.text.length) else f.text
        val c = f.caret.coerceIn(0, s.length)
        return s.substring(0, c) + "\u258f" + s.substring(c)
    }

    fun actionLabel(): String = when (val t = target) {
        is Target.App -> appActionLabel(t.ime.imeAction, t.ime.singleLine)
        is Target.Web -> webActionLabel(webHint)
        null -> "⏎"
    }

    /** Maps an IME action to the action key's label. */
    fun appActionLabel(action: ImeAction, singleLine: Boolean): String = when (action) {
        ImeAction.Go -> "Go"; ImeAction.Search -> "Search"; ImeAction.Next -> "Next"
        ImeAction.Done -> "Done"; ImeAction.Send -> "Send"; ImeAction.Previous -> "Prev"
        else -> if (singleLine) "Done" else "⏎"
    }

    fun webActionLabel(hint: String?): String = when (hint?.lowercase()) {
        "go" -> "Go"; "search" -> "Search"; "next" -> "Next"
        "done" -> "Done"; "send" -> "Send"; "previous" -> "Prev"; else -> "⏎"
    }

    /** Closes the keyboard: tells a web target to blur, or lets the app clear its focus. */
    fun close(clearAppFocus: () -> Unit = {}) {
        val t = target
        engine.commit()
        when (t) {
            is Target.Web -> {
                lastWebSent = "[{\"t\":\"x\"}]"
                try { t.send("[{\"t\":\"x\"}]") } catch (_: Throwable) {}
            }
            is Target.App -> try { clearAppFocus() } catch (_: Throwable) {}
            null -> Unit
        }
        field = null; target = null; visible = false; tick++
    }

    // ── lifecycle ─────────────────────────────────────────────────────────
    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        enabled = p.getBoolean("on", false)
        haptic = p.getBoolean("haptic", true)
        appCtx = ctx.applicationContext ?: ctx
        KbLangs.setEnabledCodes((p.getString("langs", null) ?: "en,bn,hi,ur,ar").split(',').filter { it.isNotBlank() })
        engine.lang = KbLang.of(p.getString("lang", "en") ?: "en")
        prepareLang()
        heightScale = clampScale(p.getFloat("h_scale", 1f))
        systemGapDp = clampGap(p.getFloat("sys_gap", 0f))
        tick++
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        enabled = on
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
        if (!on) detach() // turning off detaches every field
    }

    fun setHaptic(ctx: Context, on: Boolean) {
        haptic = on
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("haptic", on).apply()
    }

    /** Persists the engine's current language. */
    private fun saveLang(ctx: Context?) {
        prepareLang()
        if (ctx != null) try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lang", engine.lang.code).apply() } catch (_: Throwable) {}
    }

    /** Pinyin needs its table loaded before use. */
    private fun prepareLang() {
        val l = engine.lang
        if (l.kind == KbLang.Kind.PINYIN) Pinyin.ensure(appCtx, l.table)
    }

    /** Stores the enabled languages; switches to the first one if the current language was dropped. */
    fun setLanguages(ctx: Context, codes: List<String>) {
        KbLangs.setEnabledCodes(codes)
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("langs", KbLangs.enabled.joinToString(",") { it.code }).apply() } catch (_: Throwable) {}
        if (engine.lang !in KbLangs.enabled) { engine.commit(); engine.lang = KbLangs.enabled.first(); saveLang(ctx) }
        tick++
    }

    /** Switches to a language, enabling it first if needed. */
    fun useLanguage(ctx: Context, l: KbLang) {
        if (l !in KbLangs.enabled) setLanguages(ctx, KbLangs.enabled.map { it.code }.plus(l.code))
        engine.commit(); engine.lang = l; saveLang(ctx); tick++
    }

    /** Shows the key's variants; the first entry is the key itself. */
    fun showVariants(key: String) {
        val v = KbLangs.variants(engine.lang, key, engine.shift)
        popup = if (v.isEmpty()) emptyList() else listOf(key) + v
    }

    fun pickVariant(ctx: Context?, v: String) {
        popup = emptyList(); engine.commit(); dispatch(listOf(KbOp.Insert(v)))
        if (engine.shift && !engine.caps) engine.shift = false; tick++
    }

    fun pickCandidate(c: Pinyin.Cand) { dispatch(engine.pick(c)); tick++ }

    // ── key hold: ⌫ repeats while held; a long press opens the key's variants ──
    private val repeatHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var repeating: Runnable? = null

    /** Touch down on [key]: a held ⌫ starts repeating [onTap] after a short delay. */
    fun keyDown(key: String, onTap: (String) -> Unit) {
        keyUp(key)
        if (key != "⌫") return
        val r = object : Runnable { override fun run() { onTap(key); repeatHandler.postDelayed(this, 60L) } }
        repeating = r
        repeatHandler.postDelayed(r, 450L)
    }

    /** Release or cancel: stops any repeat. */
    fun keyUp(key: String) { repeating?.let(repeatHandler::removeCallbacks); repeating = null }

    /** Long press: shows [key]'s variants; a key without variants is typed once instead. */
    fun openKeyPopup(key: String, onTap: (String) -> Unit) {
        keyUp(key)
        showVariants(key)
        if (popup.isEmpty() && key != "⌫") onTap(key)
    }

    // ── attach / detach (called by the input wrapper and the web bridge) ──
    fun attachApp(t: Target.App) { engine.commit(); target = t; visible = true; tick++ }
    fun attachWeb(wv: WebView?, password: Boolean, send: (String) -> Unit) {
        if (!enabled) return
        val prev = target as? Target.Web
        // Re-attaching the same WebView keeps the pending composition; any other one commits it first.
        if (prev?.wv?.get() !== wv || wv == null) engine.commit()
        target = Target.Web(WeakReference(wv), send, password); visible = true; tick++
    }

    fun detachApp() { if (target is Target.App) { target = null; visible = false; field = null; engine.commit(); tick++ } }
    fun detachWeb(wv: WebView?) {
        val t = target as? Target.Web
        if (t != null && (t.wv.get() === wv || t.wv.get() == null)) {
            target = null; visible = false; engine.commit(); tick++
        }
    }
    fun detach() { target = null; visible = false; field = null; engine.commit(); tick++ }
    fun hide() { visible = false; engine.commit(); tick++ }
    fun show() { if (target != null && enabled) { visible = true; tick++ } }

    // ── key dispatch ──────────────────────────────────────────────────────
    fun press(key: String, ctx: Context? = null) { if (popup.isNotEmpty()) popup = emptyList(); val l = engine.lang; val ops = engine.press(key); if (engine.lang != l) saveLang(ctx); dispatch(ops); tick++ }
    fun move(by: Int) { dispatch(engine.move(by)); tick++ }
    fun paste(text: String) { engine.commit(); dispatch(listOf(KbOp.Insert(text))); tick++ }

    /** Forces observers to recompose. */
    fun bump() { tick++ }

    /**
     * Inserts text into a specific target. When nothing is attached and the keyboard is
     * enabled, that target is adopted first.
     */
    fun insertInto(t: Target, text: String) {
        engine.commit()
        if (target == null && enabled) { target = t; visible = true }
        val ops = listOf(KbOp.Insert(text))
        if (target === t) dispatch(ops)
        else when (t) {
            is Target.App -> appApply(t, ops)
            is Target.Web -> { val j = webJson(ops); lastWebSent = j; try { t.send(j) } catch (_: Throwable) {} }
        }
        tick++
    }

    fun dispatch(ops: List<KbOp>) {
        if (ops.isEmpty()) return
        when (val t = target) {
            is Target.App -> appApply(t, ops)
            // All ops go out as one JSON message; send failures are ignored.
            is Target.Web -> { val j = webJson(ops); lastWebSent = j; try { t.send(j) } catch (_: Throwable) {} }
            null -> Unit
        }
    }

    // ── payload builders ──

    /** Encodes ops as the JSON array the page's bridge consumes. */
    fun webJson(ops: List<KbOp>): String {
        val a = JSONArray()
        for (op in ops) a.put(when (op) {
            is KbOp.Insert -> JSONObject().put("t", "i").put("s", op.text)
            is KbOp.Delete -> JSONObject().put("t", "d").put("n", op.n)
            KbOp.Backspace -> JSONObject().put("t", "b")
            KbOp.Enter -> JSONObject().put("t", "e")
            is KbOp.Move -> JSONObject().put("t", "m").put("n", op.by)
        })
        return a.toString()
    }

    /** Translates ops into Compose edit commands plus an optional IME action; the caret
     *  is tracked across moves so later moves start from the right place. */
    fun appCommands(t: Target.App, ops: List<KbOp>): Pair<List<EditCommand>, ImeAction?> {
        val cmds = ArrayList<EditCommand>()
        var v = t.value
        var action: ImeAction? = null
        for (op in ops) when (op) {
            is KbOp.Insert -> cmds.add(CommitTextCommand(op.text, 1))
            is KbOp.Delete -> cmds.add(DeleteSurroundingTextCommand(op.n, 0))
            KbOp.Backspace -> cmds.add(BackspaceCommand())
            KbOp.Enter -> {
                // Multi-line fields without a specific action get a newline; otherwise the
                // action fires, with Default treated as Done.
                if (!t.ime.singleLine && (t.ime.imeAction == ImeAction.Default || t.ime.imeAction == ImeAction.None))
                    cmds.add(CommitTextCommand("\n", 1))
                else action = if (t.ime.imeAction == ImeAction.Default) ImeAction.Done else t.ime.imeAction
            }
            is KbOp.Move -> {
                val end = (v.selection.end + op.by).coerceIn(0, v.text.length)
                cmds.add(SetSelectionCommand(end, end))
                v = v.copy(selection = TextRange(end))
            }
        }
        return cmds to action
    }

    private fun appApply(t: Target.App, ops: List<KbOp>) {
        val (cmds, action) = appCommands(t, ops)
        if (cmds.isNotEmpty()) t.onEdit(cmds)
        if (action != null) t.onAction(action)
    }

    // ── WebView bridge ────────────────────────────────────────────────────
    /** The last JSON payload sent to a web target. */
    @Volatile var lastWebSent: String? = null; private set

    fun onWebMessage(wv: WebView, msg: String?, isMainFrame: Boolean, origin: Uri?, reply: (String) -> Unit): String? {
        if (msg == null) return null
        // Only the main frame and frames of the page's own origin get our keyboard.
        val own = isMainFrame || origin != null && RequestHeaders.originOf(wv.url) == origin.toString()
        return when {
            msg == "hello" -> if (enabled && own) "on" else "off"
            // Hand the field over to the system keyboard (login fields, frames of another origin).
            msg == "f:1" || (!own && msg.startsWith("f:")) -> {
                if (enabled) {
                    detachWeb(wv); field = null
                    try {
                        val imm = wv.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                            as? InputMethodManager
                        if (!wv.hasFocus()) wv.requestFocus()
                        imm?.showSoftInput(wv, 0)
                    } catch (_: Throwable) {}
                }
                "off"
            }
            // Any other focus report: attach our keyboard and keep the system one hidden.
            msg.startsWith("f:") -> {
                if (enabled) {
                    attachWeb(wv, msg == "f:1", reply)
                    hideSystemIme(wv)
                }
                if (enabled) "on" else "off"
            }
            msg == "b" -> { detachWeb(wv); field = null; null }
            msg.startsWith("r:") -> { onWebRect(wv, msg.substring(2), isMainFrame); null }
            msg.startsWith("k:") -> { onWebHint(msg.substring(2)); null }
            else -> null
        }
    }

    fun onWebHint(h: String) { val x = h.trim().lowercase().take(12); webHint = if (x in HINTS) x else "enter"; tick++ }

    /** Parses the page's field report (CSS rect, value, caret, password) into [field];
     *  the rect only counts as known for the main frame. */
    fun onWebRect(wv: WebView, json: String, isMainFrame: Boolean) {
        try {
            val o = JSONObject(json)
            val xy = IntArray(2); try { wv.getLocationInWindow(xy) } catch (_: Throwable) {}
            val (top, bottom) = webToWindow(o.optDouble("t"), o.optDouble("b"), o.optDouble("vw"), xy[1].toFloat(), wv.width)
            field = Field(top, bottom, o.optString("v"), o.optInt("s"), o.optBoolean("p"), isMainFrame)
        } catch (_: Throwable) {}
    }

    /** Scales a CSS-px rect by the WebView's width over the page's viewport width ("vw")
     *  and offsets it by the WebView's top in the window. */
    fun webToWindow(cssTop: Double, cssBottom: Double, vw: Double, wvTop: Float, wvWidthPx: Int): Pair<Float, Float> {
        val k = if (vw > 0) wvWidthPx / vw else 1.0
        return (wvTop + cssTop * k).toFloat() to (wvTop + cssBottom * k).toFloat()
    }

    fun hideSystemIme(wv: WebView) {
        try {
            val imm = wv.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.hideSoftInputFromWindow(wv.windowToken, 0)
            wv.postDelayed({
                try { if (target is Target.Web) imm?.hideSoftInputFromWindow(wv.windowToken, 0) } catch (_: Throwable) {}
            }, 120L)
        } catch (_: Throwable) {}
    }

    /** Registers the web message listener on [PORT] when the WebView supports it. */
    fun register(wv: WebView) {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
            WebViewCompat.addWebMessageListener(wv, PORT, setOf("*")) { view, data, origin, isMainFrame, replyProxy ->
                try {
                    val out = onWebMessage(view, data.data, isMainFrame, origin) { s -> try { replyProxy.postMessage(s) } catch (_: Throwable) {} }
                    if (out != null) replyProxy.postMessage(out)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    const val PORT = "NxtKbPort"

    // ── the compose hook ──────────────────────────────────────────────────
    class Input(private val orig: TextInputService?) : PlatformTextInputService {
        private var session: TextInputSession? = null
        private var mine: Target.App? = null

        override fun startInput(
            value: TextFieldValue,
            imeOptions: ImeOptions,
            onEditCommand: (List<EditCommand>) -> Unit,
            onImeActionPerformed: (ImeAction) -> Unit,
        ) {
            if (enabled) {
                try { session?.let { orig?.stopInput(it) } } catch (_: Throwable) {}
                session = null
                mine = Target.App(imeOptions, onEditCommand, onImeActionPerformed, value)
                attachApp(mine!!)
            } else {
                mine = null
                session = orig?.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
            }
        }

        override fun stopInput() {
            try { session?.let { orig?.stopInput(it) } } catch (_: Throwable) {}
            session = null
            if (mine != null && target === mine) detachApp()
            mine = null
        }

        override fun showSoftwareKeyboard() {
            val m = mine
            if (m != null) {
                if (target == null && enabled) attachApp(m) else show()
            } else session?.showSoftwareKeyboard()
        }

        override fun hideSoftwareKeyboard() {
            if (mine != null) { if (target === mine) hide() } else session?.hideSoftwareKeyboard()
        }

        override fun updateState(oldValue: TextFieldValue?, newValue: TextFieldValue) {
            mine?.value = newValue
            session?.updateState(oldValue, newValue)
            if (mine != null && target === mine) field?.let { field = it.copy(text = newValue.text, caret = newValue.selection.end) }
        }

        override fun notifyFocusedRect(rect: Rect) {
            session?.notifyFocusedRect(rect)
            val m = mine
            if (m != null && target === m)
                field = Field(rect.top, rect.bottom, m.value.text, m.value.selection.end,
                    m.ime.keyboardType == KeyboardType.Password
                        || m.ime.keyboardType == KeyboardType.NumberPassword)
        }
    }
}
