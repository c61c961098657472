/*
 * Keeps snapshots of tab URLs as a JSON array in the "timemachine" preferences, newest first and
 * capped at 30. list parses that array and returns an empty list if it is unreadable; snap puts a
 * new entry in front of that result and rewrites the whole array.
 */
package com.norletia.pro.premium

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Session snapshots: keep a rolling list of the latest 30 tab-URL groups. */
object TimeMachine {
    data class Snap(val at: Long, val urls: List<String>)
    fun list(c: Context): List<Snap> = try {
        val a = JSONArray(c.getSharedPreferences("timemachine", 0).getString("s", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); val u = o.getJSONArray("u")
            Snap(o.getLong("t"), (0 until u.length()).map { i -> u.getString(i) }) }
    } catch (e: Throwable) { emptyList() }
    fun snap(c: Context, urls: List<String>) {
        if (urls.isEmpty()) return
        // With 30 already stored, take(30) drops the oldest one.
        val all = (listOf(Snap(System.currentTimeMillis(), urls)) + list(c)).take(30)
        val a = JSONArray(); all.forEach { s -> a.put(JSONObject().put("t", s.at).put("u", JSONArray(s.urls))) }
        c.getSharedPreferences("timemachine", 0).edit().putString("s", a.toString()).apply()
    }
}
