/*
 * Searches the Flipkart Affiliate API for products and maps each entry to an AResult. Only the
 * first page is served, through one GET carrying the query and a fixed result count. The request
 * is authenticated by affiliate ID and token headers read from the keys. Each product's
 * productBaseInfoV1 object then supplies the title, link, description, image and price details.
 */
package com.norletia.pro.search.engine

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Flipkart Affiliate product search. Needs Affiliate ID + token. */
class FlipkartAffiliateProvider : SearchProvider {
    override val id = "flipkart"
    override val name = "Flipkart Affiliate API"
    override val group = "shopping"
    override val kinds = setOf(ResultKind.PRODUCT)
    override val pageSize = 10
    override val maxPages = 1
    override val keyFields = listOf("Affiliate ID", "Affiliate token")
    override val keyHelp = "From affiliate.flipkart.com → API token."

    @Throws(ProviderHttpException::class, IOException::class, InterruptedException::class, JSONException::class)
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // maxPages is 1, so any later page returns nothing without making a request.
        if (q.page > 0) return emptyList()
        val url = "https://affiliate-api.flipkart.net/affiliate/1.0/search.json" +
            "?query=" + SHttp.enc(q.text) + "&resultCount=$pageSize"
        val js = SHttp.get(url, mapOf("Fk-Affiliate-Id" to keys.get(id, "Affiliate ID"),
            "Fk-Affiliate-Token" to keys.get(id, "Affiliate token"))) ?: return emptyList()
        // Products lacking productBaseInfoV1 are skipped, and a missing products array gives an
        // empty list.
        return (JSONObject(js).optJSONArray("products") ?: JSONArray()).objects().mapNotNull { o ->
            val base = o.optJSONObject("productBaseInfoV1") ?: return@mapNotNull null
            // The special price wins over the selling price. If neither exists, price and currency
            // are left out of extra.
            val price = base.optJSONObject("flipkartSpecialPrice") ?: base.optJSONObject("flipkartSellingPrice")
            // Its amount becomes originalPrice, and only when this object exists.
            val max = base.optJSONObject("maximumRetailPrice")
            // Descriptions are cut to their first 200 characters, and the 400x400 image is used
            // unless it is blank, in which case 200x200 is used. Availability is always set, and a
            // missing inStock flag reads as false, showing Out of stock.
            AResult(
                source = "Flipkart", sourceType = "product",
                title = base.optString("title"),
                url = base.optString("productUrl"),
                snippet = base.optString("productDescription").take(200),
                image = base.optJSONObject("imageUrls")?.let { im ->
                    im.optString("400x400").ifBlank { im.optString("200x200") } },
                kind = ResultKind.PRODUCT,
                providerId = id,
                extra = listOfNotNull(
                    price?.let { "price" to it.optString("amount") }, price?.let { "currency" to it.optString("currency") },
                    max?.let { "originalPrice" to it.optString("amount") },
                    base.optString("productBrand").takeIf { it.isNotBlank() }?.let { "brand" to it },
                    "availability" to (if (base.optBoolean("inStock")) "In stock" else "Out of stock"),
                    "store" to "Flipkart"
                ).toMap()
            )
        }
    }
}
