/*
 * Holds a fixed catalog of shopping sites and picks the ones to offer for a country. Each Store
 * pairs a country code and popularity with a URL template, and searchUrl fills that template with
 * the encoded query. forCountry keeps entries whose code equals the uppercased argument or is "*",
 * and orders them by popularity, highest first. The catalog and countries are fixed lists, so
 * calls need no set order.
 */
package com.norletia.pro.search.engine

import java.io.UnsupportedEncodingException
import java.util.Locale

/**
 * ShopStores — the country-aware catalog of stores a shopping search can
 * point at. Every entry carries a URL template whose `{q}` placeholder is
 * replaced with the URL-encoded query.
 *
 * `country` filters by ISO-2 code. "*" = global (always shown).
 */
object ShopStores {

    /**
     * The id is the key StoreLinksProvider matches against query filters. popularity defaults to
     * 50 and is used only for ordering in forCountry.
     */
    data class Store(
        val id: String,
        val name: String,
        val country: String,
        val template: String,
        val popularity: Int = 50
    ) {
        /**
         * String.replace substitutes every "{q}" occurrence, so a template without one comes back
         * unchanged. Some templates (Myntra, JioMart, Argos, OTTO) put the query in the path
         * instead of a parameter.
         */
        @Throws(UnsupportedEncodingException::class)
        fun searchUrl(q: String) = template.replace("{q}", SHttp.enc(q))
    }

    /**
     * Codes here must be uppercase, since forCountry compares them with the uppercased argument.
     * List order breaks popularity ties because the sort is stable. For example, forCountry("in")
     * yields Amazon.in 100, Flipkart 98, Myntra 80, Meesho 75, Croma 65, Reliance Digital 62, Tata
     * CLiQ 60, AliExpress 60, AJIO 58, Nykaa 55, JioMart 55, BigBasket 50.
     */
    val all: List<Store> = listOf(
        // ── India ─────────────────────────────────────────────────────────
        Store("amazon_in", "Amazon.in", "IN", "https://www.amazon.in/s?k={q}", 100),
        Store("flipkart", "Flipkart", "IN", "https://www.flipkart.com/search?q={q}", 98),
        Store("myntra", "Myntra", "IN", "https://www.myntra.com/{q}", 80),
        Store("meesho", "Meesho", "IN", "https://www.meesho.com/search?q={q}", 75),
        Store("tatacliq", "Tata CLiQ", "IN", "https://www.tatacliq.com/search/?searchCategory=all&text={q}", 60),
        Store("croma", "Croma", "IN", "https://www.croma.com/searchB?q={q}", 65),
        Store("reliancedigital", "Reliance Digital", "IN", "https://www.reliancedigital.in/search?q={q}", 62),
        Store("ajio", "AJIO", "IN", "https://www.ajio.com/search/?text={q}", 58),
        Store("nykaa", "Nykaa", "IN", "https://www.nykaa.com/search/result/?q={q}", 55),
        Store("jiomart", "JioMart", "IN", "https://www.jiomart.com/search/{q}", 55),
        Store("bigbasket", "BigBasket", "IN", "https://www.bigbasket.com/ps/?q={q}", 50),
        // ── US ────────────────────────────────────────────────────────────
        Store("amazon_us", "Amazon.com", "US", "https://www.amazon.com/s?k={q}", 100),
        Store("walmart", "Walmart", "US", "https://www.walmart.com/search?q={q}", 90),
        Store("ebay_us", "eBay", "US", "https://www.ebay.com/sch/i.html?_nkw={q}", 85),
        Store("bestbuy", "Best Buy", "US", "https://www.bestbuy.com/site/searchpage.jsp?st={q}", 75),
        Store("target", "Target", "US", "https://www.target.com/s?searchTerm={q}", 70),
        // ── UK ────────────────────────────────────────────────────────────
        Store("amazon_uk", "Amazon.co.uk", "GB", "https://www.amazon.co.uk/s?k={q}", 100),
        Store("argos", "Argos", "GB", "https://www.argos.co.uk/search/{q}/", 70),
        Store("ebay_uk", "eBay UK", "GB", "https://www.ebay.co.uk/sch/i.html?_nkw={q}", 80),
        // ── Bangladesh ────────────────────────────────────────────────────
        Store("daraz_bd", "Daraz", "BD", "https://www.daraz.com.bd/catalog/?q={q}", 90),
        Store("rokomari", "Rokomari", "BD", "https://www.rokomari.com/search?term={q}", 60),
        // ── UAE / Gulf ────────────────────────────────────────────────────
        Store("amazon_ae", "Amazon.ae", "AE", "https://www.amazon.ae/s?k={q}", 95),
        Store("noon", "noon", "AE", "https://www.noon.com/uae-en/search/?q={q}", 85),
        // ── Europe ────────────────────────────────────────────────────────
        Store("amazon_de", "Amazon.de", "DE", "https://www.amazon.de/s?k={q}", 100),
        Store("otto", "OTTO", "DE", "https://www.otto.de/suche/{q}/", 60),
        // ── Global ────────────────────────────────────────────────────────
        Store("aliexpress", "AliExpress", "*", "https://www.aliexpress.com/wholesale?SearchText={q}", 60)
    )

    /** Stores relevant to [country] (ISO-2). Global "*" stores always included. */
    fun forCountry(country: String): List<Store> =
        all.filter { it.country == country.uppercase() || it.country == "*" }
            .sortedByDescending { it.popularity }

    /** Countries with store entries, as ISO-2 code to display name. */
    val countries: List<Pair<String, String>> = listOf(
        "IN" to "India", "US" to "United States", "GB" to "United Kingdom",
        "BD" to "Bangladesh", "AE" to "UAE", "DE" to "Germany"
    )
}
