/*
 * Supplies the app's shared styling: fixed colour constants plus stateless helpers for dp
 * conversion, rounded backgrounds, a multicoloured wordmark, flag emoji, initials and styled text
 * views.
 */
package com.norletia.pro.aviantv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.widget.TextView

/** Shared design tokens + helpers (dark blue palette). */
object U {
    val BG = Color.parseColor("#0B0F1A")
    val CARD = Color.parseColor("#161C2C")
    val CARD2 = Color.parseColor("#1F2740")
    val TEXT = Color.parseColor("#F1F3F8")
    val SUB = Color.parseColor("#9AA3B8")
    val LIVE = Color.parseColor("#E50914")
    val ACCENT = Color.parseColor("#3BA7FF")

    /**
     * Truncates, so 10 dp at density 2.625 gives 26.25, then 26.
     */
    fun dp(c: Context, v: Number): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), c.resources.displayMetrics).toInt()

    /**
     * Radius is in raw pixels; a border is added only when stroke is positive.
     */
    fun round(color: Int, r: Number, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = r.toFloat()
            if (stroke > 0) setStroke(stroke, strokeColor)
        }

    private val LETTERS = listOf(
        'N' to "#E53935", 'x' to "#43A047", 'T' to "#FDD835", ' ' to "#FFFFFF",
        'P' to "#FB8C00", 'r' to "#B39DDB", 'O' to "#4FC3F7")

    fun wordmark(): CharSequence {
        val sb = SpannableStringBuilder()
        // Each letter gets its own one-character colour span.
        for ((ch, col) in LETTERS) { val s = sb.length; sb.append(ch); sb.setSpan(ForegroundColorSpan(Color.parseColor(col)), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        val s = sb.length; sb.append(" Live TV")
        sb.setSpan(ForegroundColorSpan(Color.WHITE), s, sb.length, 0)
        sb.setSpan(RelativeSizeSpan(0.8f), s, sb.length, 0)
        return sb
    }

    /**
     * Maps letters to Unicode regional indicators, so "US" renders as a flag; anything but two
     * uppercase letters gives the globe.
     */
    fun flag(code: String): String = if (code.length != 2 || code.any { it !in 'A'..'Z' }) "🌐"
        else String(Character.toChars(0x1F1E6 - 'A'.code + code[0].code)) +
             String(Character.toChars(0x1F1E6 - 'A'.code + code[1].code))

    fun initials(n: String): String {
        // Splits on spaces, hyphens and dots and keeps two words, so "a-b.c" gives "AB"; a name
        // with no words gives "TV".
        val p = n.split(' ', '-', '.').filter { it.isNotBlank() }.take(2)
        return p.joinToString("") { it.take(1).uppercase() }.ifBlank { "TV" }
    }

    /**
     * textSize is read in sp.
     */
    fun tv(c: Context, size: Float, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(c).apply { textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }
}
