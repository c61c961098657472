/*
 * Handles each poll reply from the page. It records when the reply came, stores the parsed
 * playback snapshot and up-next ids in WebMusicPro, and reinjects the script after a late null
 * reply. It always forwards the parsed parts, or nulls, to cb.
 */
package com.norletia.pro.music

import android.os.SystemClock

import com.norletia.pro.music.WebMusicPro.injectedAt
import com.norletia.pro.music.WebMusicPro.lastReplyAt
import com.norletia.pro.music.WebMusicPro.parsePoll
import com.norletia.pro.music.WebMusicPro.reinjectAfterLoad
import com.norletia.pro.music.WebMusicPro.upNext
import com.norletia.pro.music.WebMusicPro.web
import com.norletia.pro.music.WebMusicPro.webAt

import org.json.JSONObject

internal class PollCallback(
    private val asked: Long,
    private val cb: (WebSync.Web?, JSONObject?) -> Unit,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        val now = SystemClock.uptimeMillis()
        lastReplyAt = now
        val d = parsePoll(s)
        if (d != null) {
            // For example, if the poll was asked at 1000 and the reply came at 1200, webAt becomes
            // 1100.
            web = d.first
            // The reply's position is taken at the midpoint of the round trip.
            webAt = asked + (now - asked) / 2
            d.second.optJSONArray("")?.let { a ->
                val ids = (0 until a.length()).map { a.optString(it) }
                    .filter { it.length == 11 }
                if (ids.isNotEmpty()) upNext = ids
            }
        } else if (s == null || s == "null") {
            // A null reply within 1500 ms of injection is tolerated. After that, the script is
            // injected again.
            if (now - injectedAt > 1500L) reinjectAfterLoad()
        }
        cb(d?.first, d?.second)
    }
}
