/*
 * Hands the first poll result, with the page URL, to choose. It does this only while the
 * generation it was made for is still current.
 */
package com.norletia.pro.music

import com.norletia.pro.music.WebMusicPro.choose
import com.norletia.pro.music.WebMusicPro.gen

import org.json.JSONObject

internal class StartCallback(
    private val generation: Int,
    private val pageUrl: String,
) : (WebSync.Web?, JSONObject?) -> Unit {
    override fun invoke(web: WebSync.Web?, obj: JSONObject?) {
        if (generation == gen) choose(web, obj, pageUrl)
    }
}
