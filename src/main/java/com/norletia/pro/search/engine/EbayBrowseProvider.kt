/*
 * Searches eBay's Browse API for products and turns each item summary into an AResult. search
 * first gets a bearer token from token, which trades the configured Client ID and secret for an
 * OAuth client-credentials token and caches it in two volatile fields until shortly before expiry.
 * The query text, page offset and a marketplace header picked from the query's country go into one
 * GET, and the JSON itemSummaries array is mapped to product results.
 */
package com.norletia.pro.search.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** eBay Browse API search (client-credentials OAuth). Needs Client ID + secret. */
class EbayBrowseProvider : SearchProvider {
    override val id = "ebay"
    override val name = "eBay Browse API"
    override val group = "shopping"
    override val kinds = setOf(ResultKind.PRODUCT)
    override val pageSize = 50
    override val maxPages = 5
    /**
     * These labels are also the names passed to keys.get when the credentials are read for a token
     * request.
     */
    override val keyFields = listOf("Client ID", "Client secret")
    override val keyHelp = "Production keyset from developer.ebay.com (OAuth client credentials)."

    /**
     * Last access token fetched; blank means none has been obtained yet.
     */
    @Volatile private var token: String = ""
    /**
     * Epoch milliseconds after which the cached token is no longer reused.
     */
    @Volatile private var tokenExp: Long = 0L

    @Throws(ProviderHttpException::class, IOException::class, JSONException::class)
    private fun token(keys: ProviderKeys): String {
        // The cached token is reused until tokenExp; for example, expires_in of 7200 sets tokenExp
        // to now plus 7,080,000 ms.
        if (token.isNotBlank() && System.currentTimeMillis() < tokenExp) return token
        val basic = Base64.getEncoder().encodeToString(
            "${keys.get(id, "Client ID")}:${keys.get(id, "Client secret")}".toByteArray())
        val url = URL("https://api.ebay.com/identity/v1/oauth2/token")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Authorization", "Basic $basic")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            conn.outputStream.use {
                it.write("grant_type=client_credentials&scope=https%3A%2F%2Fapi.ebay.com%2Foauth%2Fapi_scope".toByteArray())
            }
            // Any non-2xx status raises ProviderHttpException with the code, before the body is
            // read or the cache is touched.
            if (conn.responseCode !in 200..299) throw ProviderHttpException(conn.responseCode)
            val body = conn.inputStream.bufferedReader().readText()
            val root = JSONObject(body)
            token = root.optString("access_token")
            // Refresh two minutes before the token actually expires
            tokenExp = System.currentTimeMillis() + (root.optLong("expires_in", 7200) - 120) * 1000
            return token
        } finally {
            conn.disconnect()
        }
    }

    @Throws(ProviderHttpException::class, IOException::class, InterruptedException::class, JSONException::class)
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Only the listed country codes choose their own marketplace; IN and every unlisted code
        // send EBAY_US.
        val marketplace = when (q.country.uppercase()) {
            "IN" -> "EBAY_US"; "GB" -> "EBAY_GB"; "AU" -> "EBAY_AU"; "DE" -> "EBAY_DE"; "CA" -> "EBAY_CA"
            else -> "EBAY_US"
        }
        // The offset is page times pageSize, so page 2 asks for items 100 to 149.
        val url = "https://api.ebay.com/buy/browse/v1/item_summary/search" +
            "?q=" + SHttp.enc(q.text) + "&limit=$pageSize&offset=${q.page * pageSize}"
        // The token is obtained before the request is sent, and a null response from SHttp.get
        // yields an empty list.
        val js = SHttp.get(url, mapOf("Authorization" to "Bearer ${token(keys)}",
            "X-EBAY-C-MARKETPLACE-ID" to marketplace)) ?: return emptyList()
        // A missing itemSummaries array gives an empty list rather than an error.
        return (JSONObject(js).optJSONArray("itemSummaries") ?: JSONArray()).objects().map { o ->
            val price = o.optJSONObject("price")
            val seller = o.optJSONObject("seller")
            // Extra fields appear only when present: no price object drops both price and
            // currency, and a feedback value such as 99.5 becomes 99.5%, while store is always
            // set.
            AResult(
                source = "eBay", sourceType = "product",
                title = o.optString("title"),
                url = o.optString("itemWebUrl"),
                snippet = o.optString("condition"),
                image = o.optJSONObject("image")?.optString("imageUrl"),
                kind = ResultKind.PRODUCT,
                providerId = id,
                extra = listOfNotNull(
                    price?.let { "price" to it.optString("value") }, price?.let { "currency" to it.optString("currency") },
                    seller?.let { "seller" to it.optString("username") },
                    seller?.optString("feedbackPercentage")?.takeIf { it.isNotBlank() }?.let { "sellerFeedback" to "$it%" },
                    o.optString("condition").takeIf { it.isNotBlank() }?.let { "condition" to it },
                    "store" to "eBay"
                ).toMap()
            )
        }
    }
}
