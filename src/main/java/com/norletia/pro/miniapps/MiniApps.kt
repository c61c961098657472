/*
 * Keeps the parked Mini Apps in a StateFlow, stored as a JSON array string under "items" in
 * private shared preferences, and turns an entry into a pinned Home Screen shortcut. load replaces
 * the in-memory list from storage, and add reloads before it checks for duplicates. add and remove
 * save every change straight away. pin uses the app id as the shortcut id, draws a letter icon,
 * and points the shortcut at the app URL in the main activity.
 */
package com.norletia.pro.miniapps

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/** On-device store of parked Mini Apps + Home-Screen pinning (shortcuts). */
object MiniApps {
    private val _items = MutableStateFlow<List<MiniApp>>(emptyList())
    val items: StateFlow<List<MiniApp>> = _items.asStateFlow()

    fun load(ctx: Context) {
        val raw = ctx.getSharedPreferences("norletia_miniapps", Context.MODE_PRIVATE).getString("items", "[]") ?: "[]"
        // Malformed JSON gives an empty list, and array elements that are not objects are skipped.
        _items.value = try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                MiniApp(it.optString("id"), it.optString("title"), it.optString("url"), it.optLong("createdAt"))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun save(ctx: Context) {
        val a = JSONArray()
        _items.value.forEach { a.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url).put("createdAt", it.createdAt)) }
        ctx.getSharedPreferences("norletia_miniapps", Context.MODE_PRIVATE).edit().putString("items", a.toString()).apply()
    }

    fun add(ctx: Context, title: String, url: String): MiniApp? {
        // Also admits "https"; any other scheme returns null and stores nothing.
        if (!url.startsWith("http")) return null
        load(ctx)
        // Adding a URL that is already stored returns the existing entry unchanged.
        _items.value.firstOrNull { it.url == url }?.let { return it }
        // The hash is masked to an unsigned 32-bit value and written in base 36, so a hash of -1
        // becomes 4294967295, giving "mini_1z141z3"; the same URL always gets the same id.
        val id = "mini_" + (url.hashCode().toLong() and 0xffffffffL).toString(36)
        // A blank title falls back to the URL host, then to the whole URL, and is capped at 40
        // characters.
        val t = title.ifBlank { Uri.parse(url).host ?: url }.take(40)
        val app = MiniApp(id, t, url, System.currentTimeMillis())
        // New entries go first, so the list runs newest to oldest.
        _items.value = listOf(app) + _items.value
        save(ctx)
        return app
    }

    fun remove(ctx: Context, id: String) {
        _items.value = _items.value.filterNot { it.id == id }
        save(ctx)
        runCatching { ShortcutManagerCompat.removeDynamicShortcuts(ctx, listOf(id)) }
    }

    fun canPin(ctx: Context): Boolean = runCatching { ShortcutManagerCompat.isRequestPinShortcutSupported(ctx) }.getOrDefault(false)

    /** Request to pin an icon for [app] on the Home Screen. Returns whether the pin request succeeded. */
    fun pin(ctx: Context, app: MiniApp, accent: Int): Boolean = runCatching {
        val shortcut = ShortcutInfoCompat.Builder(ctx, app.id)
            .setShortLabel(app.title.take(24))
            .setLongLabel(app.title)
            .setIcon(IconCompat.createWithBitmap(letterIcon(app.title, accent)))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(app.url)).setClassName(ctx, "com.norletia.pro.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .build()
        // Any exception while building or requesting the shortcut makes pin return false.
        ShortcutManagerCompat.requestPinShortcut(ctx, shortcut, null)
    }.getOrDefault(false)

    private fun letterIcon(title: String, accent: Int): Bitmap {
        val s = 192
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(0f, 0f, s.toFloat(), s.toFloat(), accent, Color.rgb(20, 24, 40), Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(0f, 0f, s.toFloat(), s.toFloat()), 48f, 48f, p)
        p.shader = null
        p.color = Color.WHITE
        p.textSize = 96f
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.DEFAULT_BOLD
        val letter = title.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "A"
        // The baseline sits 34 px below the centre so the 96 px glyph looks vertically centred.
        c.drawText(letter, s / 2f, s / 2f + 34f, p)
        return bmp
    }
}
