/*
 * Forwards each periodic poll result to step. Results from a replaced generation are dropped.
 */
package com.norletia.pro.music

import com.norletia.pro.music.WebMusicPro.gen
import com.norletia.pro.music.WebMusicPro.step

import org.json.JSONObject

internal class TickerCallback(private val generation: Int) : (WebSync.Web?, JSONObject?) -> Unit {
    override fun invoke(web: WebSync.Web?, obj: JSONObject?) {
        if (generation == gen) step(web, obj)
    }
}
