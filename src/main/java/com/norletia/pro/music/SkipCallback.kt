/*
 * Handles the page's answer to a skip request. It jumps straight to a new target id, or falls back
 * to a delayed probe.
 */
package com.norletia.pro.music

import com.norletia.pro.music.WebMusicPro.gen
import com.norletia.pro.music.WebMusicPro.jump
import com.norletia.pro.music.WebMusicPro.lastId
import com.norletia.pro.music.WebMusicPro.main
import com.norletia.pro.music.WebMusicPro.probe
import com.norletia.pro.music.WebMusicPro.skipTargetId

internal class SkipCallback(private val generation: Int, private val direction: Int) : (String?) -> Unit {
    override fun invoke(s: String?) {
        main.post {
            if (generation != gen) return@post
            val id = skipTargetId(s)
            if (id.isBlank() || id == lastId) {
                // A blank target, or the video already playing, means the page has not moved yet.
                // So the code waits 1500 ms and then probes, unless a newer generation started
                // meanwhile. A positive direction counts as forward.
                main.postDelayed({ if (generation == gen) probe(direction > 0) }, 1500)
            } else jump(id, direction > 0)
        }
    }
}
