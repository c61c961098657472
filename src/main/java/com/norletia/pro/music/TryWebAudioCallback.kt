/*
 * Acts on the page's answer to a WebAudio attempt. On success it switches to WEBAUDIO mode and
 * links the page to MusicEngine with the shown metadata. It then applies any saved profile for the
 * current output device, pushes the effects and publishes the new UI state. Any other answer goes
 * to global mode with a reason.
 */
package com.norletia.pro.music

import android.content.Context

import com.norletia.pro.music.WebMusicPro.Mode
import com.norletia.pro.music.WebMusicPro._ui
import com.norletia.pro.music.WebMusicPro.fxSent
import com.norletia.pro.music.WebMusicPro.gen
import com.norletia.pro.music.WebMusicPro.goGlobal
import com.norletia.pro.music.WebMusicPro.link
import com.norletia.pro.music.WebMusicPro.main
import com.norletia.pro.music.WebMusicPro.meta
import com.norletia.pro.music.WebMusicPro.mode
import com.norletia.pro.music.WebMusicPro.pageId
import com.norletia.pro.music.WebMusicPro.pushFx
import com.norletia.pro.music.WebMusicPro.shownMeta

internal class TryWebAudioCallback(private val generation: Int, private val ctx: Context) : (String?) -> Unit {
    override fun invoke(s: String?) {
        main.post {
            if (generation != gen) return@post
            // The reply is trimmed, and null becomes empty before matching.
            when (val v = s?.trim().orEmpty()) {
                "" -> {
                    mode = Mode.WEBAUDIO
                    fxSent = ""
                    val (t, ar, th) = shownMeta(meta, pageId, "", "", "")
                    // A blank artist falls back to the host shown in the UI.
                    MusicEngine.linkPage(ctx, link, t, ar.ifBlank { _ui.value.host }, th)
                    // A blank device name becomes null, which skips the profile step.
                    val outDev = WebAudioFx.outputDevice(ctx).ifBlank { null }
                    // If the device has a saved profile, its first part goes to
                    // MusicEngine.setEq10. Its second part becomes boostDb in the extras.
                    outDev?.let { dev ->
                        WebAudioFx.profile(ctx, dev)?.let { (e10, b10) ->
                            MusicEngine.setEq10(ctx, true, e10, dev)
                            WebAudioFx.update(ExtrasUpdater(dev, b10))
                        }
                    }
                    pushFx()
                    // The UI leaves the resolving state only after the effects have been pushed.
                    _ui.value = _ui.value.copy(
                        mode = Mode.WEBAUDIO, resolving = false,
                        note = "Full Music Pro effects in the page (WebAudio)", title = t,
                    )
                }
                else -> {
                    // Known codes map to fixed messages. Any other code is shown inside the
                    // generic text, for example "timeout" gives "In-page audio effects unavailable
                    // (timeout)".
                    val why = when (v) {
                        "nomedia" -> ""
                        "cors" -> "The audio comes from another site without CORS"
                        "" -> "This site's audio is " + "DRM" + "-protected (EME)"
                        else -> "In-page audio effects unavailable ($v)"
                    }
                    goGlobal(ctx, why)
                }
            }
        }
    }
}
