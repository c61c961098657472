/*
 * Tests how the NxT keyboard routes input and how its engines type. Each test writes the
 * norletia_kb preferences and calls NxtKb.load so the keyboard reads them. It then attaches a
 * target, either a Compose field through NxtKb.Input or a WebView through onWebMessage, and drives
 * keys with press. Output is captured as Compose edit commands or as JSON reply strings. detach
 * runs at the end because NxtKb's target is shared between tests. The script engines are also
 * checked alone through KbEngine's ops.
 */
package com.norletia.pro.keyboard

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.DeleteSurroundingTextCommand
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.SetSelectionCommand
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NxtKbTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** Replays the edit commands on a plain string, as the Compose field would. */
    private fun typed(cmds: List<EditCommand>): String {
        val sb = StringBuilder(); var caret = 0
        for (c in cmds) when (c) {
            is CommitTextCommand -> { sb.insert(caret, c.text); caret += c.text.length }
            is DeleteSurroundingTextCommand -> { sb.delete(caret - c.lengthBeforeCursor, caret); caret -= c.lengthBeforeCursor }
            is SetSelectionCommand -> caret = c.start
            else -> Unit
        }
        return sb.toString()
    }

    /** With the keyboard on (restored at app start), a Compose field's input goes to the NxT keyboard:
     *  keys, cursor, paste, the language key and pinyin candidates from assets/kb/zh_hans.txt. */
    @Test fun composeFieldTypesThroughTheKeyboard() {
        // Two languages are enabled so the globe key has a second one to switch to.
        ctx.getSharedPreferences("norletia_kb", 0).edit().putBoolean("on", true).putString("langs", "en,zh-CN").commit()
        NxtKb.load(ctx)
        val sent = mutableListOf<EditCommand>()
        val input = NxtKb.Input(null)
        input.startInput(TextFieldValue(""), ImeOptions.Default, { sent += it }, {})
        assertTrue(NxtKb.visible && NxtKb.target is NxtKb.Target.App)
        listOf("h", "i", "␣").forEach { NxtKb.press(it, ctx) }
        // The field echoes its value back with the cursor at 3, as Compose would after the three
        // keys; move(-1) then steps back from there.
        input.updateState(null, TextFieldValue("hi ", TextRange(3)))
        NxtKb.move(-1)
        NxtKb.paste("!")
        NxtKb.press("🌐", ctx)
        assertEquals("zh-CN", NxtKb.engine.lang.code)
        val until = System.currentTimeMillis() + 5000
        // The pinyin table loads asynchronously, so the test waits up to 5 seconds for it before
        // typing, because candidates depend on it.
        while (!Pinyin.loaded("zh_hans") && System.currentTimeMillis() < until) Thread.sleep(20)
        "nihao".forEach { NxtKb.press(it.toString(), ctx) }
        assertEquals("你好", NxtKb.engine.candidates.first().text)
        NxtKb.pickCandidate(NxtKb.engine.candidates.first())
        // Traced: h, i and space give "hi " with the caret at 3. Moving by -1 puts it at 2, and
        // pasting "!" gives "hi! " with the caret at 3. The picked candidate is committed there,
        // giving "hi!你好 ".
        assertEquals("hi!你好 ", typed(sent))
        // The language chosen with the globe key is stored under "lang".
        assertEquals("zh-CN", ctx.getSharedPreferences("norletia_kb", 0).getString("lang", null))
        NxtKb.detach()
    }

    /** A web page's field reports focus over NxtKbPort; keys go back to it as JSON edit ops, voice text too. */
    @Test fun webFieldOverThePort() {
        ctx.getSharedPreferences("norletia_kb", 0).edit().putBoolean("on", true).putString("lang", "en").commit()
        NxtKb.load(ctx)
        val wv = WebView(ctx)
        val replies = mutableListOf<String>()
        // Both the handshake and the focus message answer "on", so the page field is taken by this
        // keyboard.
        assertEquals("on", NxtKb.onWebMessage(wv, "hello", true, null) { replies += it })
        assertEquals("on", NxtKb.onWebMessage(wv, "f:0", true, null) { replies += it })
        NxtKb.onWebMessage(wv, "r:{\"t\":10,\"b\":30,\"vw\":400,\"vh\":800,\"v\":\"hey\",\"s\":3,\"p\":false}", true, null) {}
        NxtKb.press("a", ctx)
        // Voice text loses its trailing space but keeps its leading one, and it goes back over the
        // same reply channel as the keys.
        assertEquals(" hello", NxtVoice.deliver(" hello ", null))
        // Each reply is a JSON array of ops; an "i" op carries the inserted text in "s".
        assertEquals(listOf("[{\"t\":\"i\",\"s\":\"a\"}]", "[{\"t\":\"i\",\"s\":\" hello\"}]"), replies)
        // After the "b" message, no target is attached.
        NxtKb.onWebMessage(wv, "b", true, null) {}
        assertTrue(NxtKb.target == null)
    }

    /** A frame of another origin than the page gets the system keyboard; a same-origin frame gets ours. */
    @Test fun foreignFrameGetsNoKeyboard() {
        ctx.getSharedPreferences("norletia_kb", 0).edit().putBoolean("on", true).putString("lang", "en").commit()
        NxtKb.load(ctx)
        NxtKb.detach()
        val wv = WebView(ctx)
        wv.loadUrl("https://site.example/page")
        val other = Uri.parse("https://frame.example")
        // The frame's origin differs from the loaded page's, so both messages answer "off" and no
        // target is set.
        assertEquals("off", NxtKb.onWebMessage(wv, "hello", false, other) {})
        assertEquals("off", NxtKb.onWebMessage(wv, "f:0", false, other) {})
        assertTrue(NxtKb.target == null)
        // An origin matching the page's scheme and host is accepted and becomes a Web target.
        assertEquals("on", NxtKb.onWebMessage(wv, "f:0", false, Uri.parse("https://site.example")) {})
        assertTrue(NxtKb.target is NxtKb.Target.Web)
        NxtKb.detach()
    }

    /** The phonetic engines turn Latin keys into each script, retyping only what changed. */
    @Test fun phoneticEngines() {
        // Replays the engine's ops on a string: Insert appends, and Delete trims n characters from
        // the end, so a retyped syllable replaces its earlier form.
        fun type(code: String, keys: String): String {
            val e = KbEngine(KbLang.of(code)); val sb = StringBuilder()
            for (k in keys) for (op in e.press(k.toString())) when (op) {
                is KbOp.Insert -> sb.append(op.text)
                is KbOp.Delete -> sb.setLength(sb.length - op.n)
                else -> Unit
            }
            return sb.toString()
        }
        assertEquals("আমি", type("bn", "ami"))
        assertEquals("नमस्ते", type("hi", "namaste"))
        assertEquals("வணக்கம்", type("ta", "vaNakkam"))
        assertEquals("こんにちは", type("ja", "konnnichiha"))
        // Korean is typed as separate jamo that combine into one syllable block.
        assertEquals("한", type("ko", "ㅎㅏㄴ"))
        assertEquals("ሰላም", type("am", "selam"))
    }
}
