package com.norletia.pro.license

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Daily counts of which features are opened (labels only, never URLs or typed text), kept on the
 * device and added to usage/<day> { c.<feature> } once the day is over.
 */
object Usage {
    private const val P = "nxt_usage"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", true)

    fun setEnabled(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("on", on).apply() }

    /** Drops the counts not yet sent. */
    fun disable(ctx: Context) { prefs(ctx).edit().remove("day").remove("counts").apply() }

    @Synchronized
    fun hit(ctx: Context?, label: String) {
        if (ctx == null || !enabled(ctx)) return
        val k = label.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_').take(40)
        if (k.isEmpty()) return
        val p = prefs(ctx)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        val day = p.getString("day", today) ?: today
        var d = runCatching { JSONObject(p.getString("counts", "{}") ?: "{}") }.getOrDefault(JSONObject())
        if (day != today) { flush(ctx.applicationContext, day, d); d = JSONObject() }
        d.put(k, d.optLong(k) + 1)
        p.edit().putString("day", today).putString("counts", d.toString()).apply()
    }

    private fun flush(app: Context, day: String, d: JSONObject) {
        if (d.length() == 0) return
        scope.launch {
            runCatching {
                val inc = d.keys().asSequence().toList().map(FlushTransform(d))
                Fs.commit(app, JSONArray().put(Fs.update("usage/$day", JSONObject(), transforms = inc)))
            }
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
}
