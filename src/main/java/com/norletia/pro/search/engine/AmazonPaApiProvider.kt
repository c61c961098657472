/*
 * Searches the Amazon product catalogue for one page of results and turns them into product
 * records. The query's country picks the host, signing region and marketplace, and a JSON
 * SearchItems body is built from the query text and the partner tag. A signature is computed over
 * that exact body and the headers that are sent, using the three stored keys, and the request is
 * POSTed. Items in the reply become AResult entries, with price, brand, seller, availability and
 * review data in the extra map.
 */
package com.norletia.pro.search.engine

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Amazon Product Advertising API 5.0 catalogue search. Every request is signed with AWS
 * Signature V4 ("AWS4-HMAC-SHA256") and the host and region are chosen per marketplace.
 */
class AmazonPaApiProvider : SearchProvider {
    override val id = "amazon_paapi"
    override val name = "Amazon Product Advertising API"
    override val group = "shopping"
    override val kinds = setOf(ResultKind.PRODUCT)
    override val pageSize = 10
    override val maxPages = 10
    override val keyFields = listOf("Access key", "Secret key", "Partner tag")
    override val keyHelp = "Amazon Associates PA-API 5.0 credentials for your marketplace."

    // country code -> PA-API host, region, marketplace; anything else uses the US store.
    private fun market(country: String): Triple<String, String, String> = when (country.uppercase()) {
        "AE" -> Triple("webservices.amazon.ae", "eu-west-1", "www.amazon.ae")
        "DE" -> Triple("webservices.amazon.de", "eu-west-1", "www.amazon.de")
        "GB" -> Triple("webservices.amazon.co.uk", "eu-west-1", "www.amazon.co.uk")
        "IN" -> Triple("webservices.amazon.in", "eu-west-1", "www.amazon.in")
        "JP" -> Triple("webservices.amazon.co.jp", "us-west-2", "www.amazon.co.jp")
        else -> Triple("webservices.amazon.com", "us-east-1", "www.amazon.com")
    }

    /**
     * Computes HMAC-SHA256 of the text's UTF-8 bytes under the given key; it is used both to chain
     * the signing key and for the final signature.
     */
    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    /**
     * Lowercase hex with two digits per byte, so a byte of 10 becomes "0a" and -1 becomes "ff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Hex SHA-256 of the text, used as the payload hash and to hash the canonical request.
     */
    private fun sha(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Lowercase codes also work because market() upper-cases its input, so "gb" selects the
        // co.uk host in eu-west-1.
        val (host, region, market) = market(q.country)
        val service = "ProductAdvertisingAPI"
        val path = "/paapi5/searchitems"
        val target = "com.amazon.paapi5.v1.ProductAdvertisingAPIv1.SearchItems"

        val body = JSONObject().apply {
            put("Keywords", q.text)
            put("PartnerTag", keys[id, "Partner tag"])
            put("PartnerType", "Associates")
            put("Marketplace", market)
            // The query's page counts from zero but ItemPage counts from one, so page 0 is sent as
            // ItemPage 1.
            put("ItemPage", q.page + 1)
            put("ItemCount", pageSize)
            put("Resources", JSONArray(listOf(
                "Images.Primary.Medium",
                "ItemInfo.Title", "ItemInfo.ByLineInfo", "Offers.Listings.Price",
                "Offers.Listings.SavingBasis", "Offers.Listings.Availability.Message",
                "Offers.Listings.MerchantInfo", "CustomerReviews.Count", "CustomerReviews.StarRating",
            )))
        }.toString()

        // AWS4 signing over the headers sent below.
        val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The formatter is set to UTC, so the timestamp does not depend on the device's zone.
        val amzDate = sdf.format(Date())
        // The first eight characters are the yyyyMMdd part, used in the credential scope and in
        // key derivation.
        val shortDate = amzDate.substring(0, 8)
        val contentType = "application/json; charset=utf-8"
        // Header names are lowercase, sorted and each end in a newline; the same values are sent
        // as request properties, and any difference breaks the signature.
        val canonicalHeaders = "content-encoding:amz-1.0\ncontent-type:$contentType\nhost:$host\nx-amz-date:$amzDate\nx-amz-target:$target\n"
        val signedHeaders = "content-encoding;content-type;host;x-amz-date;x-amz-target"
        // The empty line after the path is the empty query string, and the body hash ties the
        // signature to this exact body, so the body must not change after this point.
        val canonicalRequest = "POST\n$path\n\n$canonicalHeaders\n$signedHeaders\n${sha(body)}"
        val scope = "$shortDate/$region/$service/aws4_request"
        val stringToSign = "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${sha(canonicalRequest)}"
        // Starts from "AWS4" plus the secret key and runs HMAC over the date, region, service and
        // "aws4_request" in turn, each result keying the next step.
        val signingKey = listOf(shortDate, region, service, "aws4_request")
            .fold(("AWS4" + keys[id, "Secret key"]).toByteArray()) { k, data -> hmac(k, data) }
        val signature = hex(hmac(signingKey, stringToSign))

        val conn = URL("https://$host$path").openConnection() as HttpURLConnection
        val text = try {
            conn.apply {
                // Eight-second connect and read timeouts.
                requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("content-encoding", "amz-1.0")
                setRequestProperty("content-type", contentType)
                setRequestProperty("host", host)
                setRequestProperty("x-amz-date", amzDate)
                setRequestProperty("x-amz-target", target)
                setRequestProperty("Authorization",
                    "AWS4-HMAC-SHA256 Credential=${keys[id, "Access key"]}/$scope, SignedHeaders=$signedHeaders, Signature=$signature")
            }
            // Writes the same body string that was hashed above.
            conn.outputStream.use { it.write(body.toByteArray()) }
            // A non-2xx status throws before the body is read, and the finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) throw ProviderHttpException(conn.responseCode)
            conn.inputStream.bufferedReader().readText()
        } finally { conn.disconnect() }

        // A reply without SearchResult or Items gives an empty result list.
        val items = JSONObject(text).optJSONObject("SearchResult")?.optJSONArray("Items") ?: JSONArray()
        return items.objects().map { i ->
            val info = i.optJSONObject("ItemInfo")
            // Only the first listing of an item is used for price, seller and availability.
            val offer = i.optJSONObject("Offers")?.optJSONArray("Listings")?.optJSONObject(0)
            val price = offer?.optJSONObject("Price")
            val saving = offer?.optJSONObject("SavingBasis")
            val review = i.optJSONObject("CustomerReviews")
            // listOfNotNull drops fields whose parent object is absent; optString yields "" for a
            // missing key under a present parent, reviews appear only when the count is above
            // zero, and store is always set.
            AResult(source = "Amazon", sourceType = "product",
                title = info?.optJSONObject("Title")?.optString("DisplayValue").orEmpty(),
                url = i.optString("DetailPageURL"), snippet = "", image = i.optJSONObject("Images")
                    ?.optJSONObject("Primary")?.optJSONObject("Medium")?.optString("URL"),
                kind = ResultKind.PRODUCT, providerId = id,
                extra = listOfNotNull(
                    price?.let { "price" to it.optString("Amount") },
                    price?.let { "currency" to it.optString("Currency") },
                    saving?.let { "originalPrice" to it.optString("Amount") },
                    info?.optJSONObject("ByLineInfo")?.optJSONObject("Brand")?.optString("DisplayValue")?.let { "brand" to it },
                    offer?.optJSONObject("MerchantInfo")?.optString("Name")?.let { "seller" to it },
                    offer?.optJSONObject("Availability")?.optString("Message")?.let { "availability" to it },
                    review?.optJSONObject("StarRating")?.optString("Value")?.let { "rating" to it },
                    review?.optInt("Count")?.takeIf { it > 0 }?.let { "reviews" to it.toString() },
                    "store" to "Amazon")
                    .toMap())
        }
    }
}
