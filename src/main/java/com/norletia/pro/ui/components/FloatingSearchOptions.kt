package com.norletia.pro.ui.components

/**
 * خيارات البحث العائم: قائمة المحركات السريعة وتصفية الاقتراحات.
 */
object FloatingSearchOptions {

    /** المحركات السريعة: (الاسم الظاهر، المفتاح). */
    val quick: List<Pair<String, String>> = listOf(
        "Google" to "google", "Bing" to "bing", "DuckDuckGo" to "duckduckgo",
        "YouTube" to "youtube", "Images" to "google_images",
        "News" to "google_news", "Maps" to "google_maps",
        "Wikipedia" to "wikipedia", "Brave" to "brave",
        "Yahoo" to "yahoo"
    )

    /** ينظّف اقتراحات الشبكة: يقصّ الفراغات، يحذف الفارغ وما يطابق الاستعلام، يزيل المكرر دون حساسية لحالة الأحرف، ثم يأخذ أول max. */
    fun suggestions(q: String, remote: List<String>, max: Int = 6): List<String> {
        // Trimming runs before the empty and query checks, so "  cats " matches the query "cats".
        // Duplicates keep their first spelling. A max of zero gives an empty list, and a negative
        // max throws.
        return remote.asSequence().map { it.trim() }.filter {
            it.isNotEmpty() && !it.equals(q.trim(), ignoreCase = true)
        }.distinctBy { it.lowercase() }.take(max).toList()
    }
}
