package com.norletia.pro.browser

import com.norletia.pro.nextgen.SmartTabs

/** URL helpers the browser state reads: the app's existing canonical form and host parser. */
object UrlUtils {
    fun normalize(url: String): String = SmartTabs.normalize(url)

    fun hostOf(url: String): String = NavPolicy.hostOf(url)

    fun isNorletiaShopUrl(url: String): Boolean = url.startsWith("norletia://shop")
}
