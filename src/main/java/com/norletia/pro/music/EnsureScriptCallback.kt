/*
 * Takes the page's reply to a script check and, on the main thread, reinjects the script unless
 * the reply is "1".
 */
package com.norletia.pro.music

import com.norletia.pro.music.WebMusicPro.Mode
import com.norletia.pro.music.WebMusicPro.gen
import com.norletia.pro.music.WebMusicPro.main
import com.norletia.pro.music.WebMusicPro.mode
import com.norletia.pro.music.WebMusicPro.reinjectAfterLoad

internal class EnsureScriptCallback(private val generation: Int) : (String?) -> Unit {
    override fun invoke(s: String?) {
        main.post {
            // Replies from an old generation or outside STREAM mode are ignored. A null reply also
            // reinjects, because null is never "1".
            if (generation == gen && mode == Mode.STREAM && s?.trim() != "1") reinjectAfterLoad()
        }
    }
}
