/*
 * Holds the shop overlay's open flag as Compose snapshot state, so composables that read it
 * recompose when it changes. It also holds a fixed list of preset stores. The caller picks a store
 * from that list, and target turns that store and a typed query into the URL to open.
 */
package com.norletia.pro.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder

/**
 * The Shop tab's single source of truth. Global singleton state.
 */
object ShopsUi {
    /** Whether the shop overlay is shown. */
    var open by mutableStateOf(false)

    /** Preset stores: home page, site search URL (or null) and brand color. */
    val STORES = listOf(
        S("Amazon", "https://www.amazon.in", "https://www.amazon.in/s?k=%s", 0xFFFF9900L),
        S("Flipkart", "https://www.flipkart.com", "https://www.flipkart.com/search?q=%s", 0xFF2874F0L),
        S("Myntra", "https://www.myntra.com", "https://www.myntra.com/%s", 0xFFFF3F6CL),
        S("Meesho", "https://www.meesho.com", "https://www.meesho.com/search?q=%s", 0xFF9F2089L),
        S("Ajio", "https://www.ajio.com", "https://www.ajio.com/search/?text=%s", 0xFF2C4152L),
        S("Nykaa", "https://www.nykaa.com", "https://www.nykaa.com/search/result/?q=%s", 0xFFFC2779L),
        S("Snapdeal", "https://www.snapdeal.com", "https://www.snapdeal.com/search?keyword=%s", 0xFFE40046L),
        S("ShopClues", "https://www.shopclues.com", null, 0xFF24A3B5L),
        S("Tata CLiQ", "https://www.tatacliq.com", null, 0xFF000000L),
        S("JioMart", "https://www.jiomart.com", "https://www.jiomart.com/search/%s", 0xFF0078ADL),
        S("BigBasket", "https://www.bigbasket.com", "https://www.bigbasket.com/ps/?q=%s", 0xFF84C225L),
        S("Croma", "https://www.croma.com", "https://www.croma.com/searchB?q=%s", 0xFF12DAA8L),
        S("Reliance Digital", "https://www.reliancedigital.in", null, 0xFFE42529L),
        S("FirstCry", "https://www.firstcry.com", null, 0xFFFF7043L),
        S("Lenskart", "https://www.lenskart.com", null, 0xFF000042L),
        S("Pepperfry", "https://www.pepperfry.com", null, 0xFFF16521L),
        S("Walmart", "https://www.walmart.com", "https://www.walmart.com/search?q=%s", 0xFF0071CEL),
        S("eBay", "https://www.ebay.com", "https://www.ebay.com/sch/i.html?_nkw=%s", 0xFFE53238L),
        S("AliExpress", "https://www.aliexpress.com", "https://www.aliexpress.com/wholesale?SearchText=%s", 0xFFE62E04L),
        S("Etsy", "https://www.etsy.com", "https://www.etsy.com/search?q=%s", 0xFFF1641EL),
        S("Target", "https://www.target.com", "https://www.target.com/s?searchTerm=%s", 0xFFCC0000L),
        S("Best Buy", "https://www.bestbuy.com", "https://www.bestbuy.com/site/searchpage.jsp?st=%s", 0xFF0046BEL),
        S("Shein", "https://www.shein.in", null, 0xFF222222L),
        S("IKEA", "https://www.ikea.com/in/en/", "https://www.ikea.com/in/en/search/?q=%s", 0xFF0058A3L),
    )

    /** The store URL for [q]. Blank query → store home. A preset's own
     *  search where it has one; otherwise a Google site search. */
    fun target(s: S, q: String): String {
        val trimmed = q.trim()
        val encoded = URLEncoder.encode(trimmed, "UTF-8")
        return when {
            // The check runs on the raw query, so a query of only spaces also falls back to the
            // store's home page.
            q.isBlank() -> s.home
            // Every "%s" in the template is replaced, not just the first.
            s.search != null -> s.search.replace("%s", encoded)
            else -> {
                val host = s.home.substringAfter("//").substringBefore('/')
                "https://www.google.com/search?q=" + URLEncoder.encode("site:$host $trimmed", "UTF-8")
            }
        }
    }

    /**
     * Identifies a store by its display name and home URL, with search as its optional query
     * template and color as a packed Long value.
     */
    data class S(
        val name: String,
        val home: String,
        /** Site search URL with %s slot; null → Google site search. */
        val search: String?,
        val color: Long,
    )
}
