/*
 * Processes the JSON reply of the WebAudio effect step on the main thread. It stores the reply's
 * int array in fxViz and a flag in fxWorklet. Then it falls back to global mode based on
 * WebAudioFx.verdict or a zero field.
 */
package com.norletia.pro.music

import android.content.Context

import com.norletia.pro.music.WebMusicPro.Mode
import com.norletia.pro.music.WebMusicPro.fxViz
import com.norletia.pro.music.WebMusicPro.fxWorklet
import com.norletia.pro.music.WebMusicPro.gen
import com.norletia.pro.music.WebMusicPro.goGlobal
import com.norletia.pro.music.WebMusicPro.main
import com.norletia.pro.music.WebMusicPro.mode

import org.json.JSONObject
import org.json.JSONTokener

internal class StepCallback(private val generation: Int, private val ctx: Context) : (String?) -> Unit {
    override fun invoke(s: String?) {
        main.post {
            // Stale generations and replies that arrive after the mode has left WEBAUDIO are
            // dropped.
            if (generation != gen || mode != Mode.WEBAUDIO) return@post
            val o = try {
                // The reply is a JSON string that holds a JSON object, so it is unwrapped once and
                // then parsed. A null reply or a non-string value gives an empty object. Bad JSON
                // gives null.
                JSONObject(JSONTokener(s ?: "null").nextValue() as? String ?: "{}")
            } catch (_: Throwable) { null }
            o?.optJSONArray("")?.let { a ->
                fxViz = (0 until a.length()).map { a.optInt(it) }
            }
            // When the reply is null, fxWorklet becomes false.
            fxWorklet = o?.optInt("") == 1
            val v = WebAudioFx.verdict(o)
            if (v == "") goGlobal(ctx,
                "This site's audio is protected (" + "DRM" + ") or blocks in-page processing")
            else if (o?.optInt("") == 0) goGlobal(ctx, "")
        }
    }
}
