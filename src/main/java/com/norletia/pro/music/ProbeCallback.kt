/*
 * Checks which video the page is really on. On the main thread, it jumps there if the id differs
 * from lastId and is not already being resolved.
 */
package com.norletia.pro.music

import com.norletia.pro.music.WebMusicPro.jump
import com.norletia.pro.music.WebMusicPro.lastId
import com.norletia.pro.music.WebMusicPro.lastSkip
import com.norletia.pro.music.WebMusicPro.main
import com.norletia.pro.music.WebMusicPro.parsePoll
import com.norletia.pro.music.WebMusicPro.resolvingId

internal class ProbeCallback(private val push: Boolean) : (String?) -> Unit {
    override fun invoke(s: String?) {
        main.post {
            // An unparsable reply gives an empty id. WebSync.videoChanged decides whether that
            // counts as a change. The push flag is passed on to jump as given.
            val id = parsePoll(s)?.first?.id ?: ""
            if (WebSync.videoChanged(lastId, id) && resolvingId != id) {
                lastSkip = "$lastSkip:probe"
                jump(id, push)
            }
        }
    }
}
