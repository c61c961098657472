/*
 * Checks whether a default Paint's typeface has a glyph for every letter in a text and caches each
 * answer per string, so repeated checks skip the scan.
 */
package com.norletia.pro.ui.components

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

/**
 * هل يستطيع خط النظام رسم كل حروف النص؟ ذاكرة خفيفة لتفادي إعادة الفحص.
 */
object LangText {
    private val paint by lazy { Paint() }
    private val cache = ConcurrentHashMap<String, Boolean>()

    fun renderable(text: String): Boolean {
        // Blank text or text containing the replacement character returns false and is never
        // cached.
        if (text.isBlank() || '\uFFFD' in text) return false
        cache[text]?.let { return it }
        val ok = runCatching {
            var i = 0
            var allGood = true
            while (i < text.length) {
                val cp = text.codePointAt(i)
                i += Character.charCount(cp)
                // Only letter code points are tested, so digits, spaces and symbols never fail the
                // check.
                if (Character.isLetter(cp) && !paint.hasGlyph(String(Character.toChars(cp)))) {
                    allGood = false
                    break
                }
            }
            allGood
        }.getOrDefault(true)
        // If another thread cached first, its value is returned.
        return cache.putIfAbsent(text, ok) ?: ok
    }
}
