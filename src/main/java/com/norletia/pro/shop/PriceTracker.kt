/*
 * Keeps a persisted list of tracked product prices, exposed as a StateFlow and stored as one JSON
 * array string in SharedPreferences. track adds an item, then schedules a periodic
 * network-constrained WorkManager job. checkAll fetches each page, reads a price with
 * extractPrice, rewrites every item's status, saves, and returns the items whose price moved.
 * notifyChanges turns that returned list into notifications. track and checkAll reload from
 * storage first, but untrack acts only on the list already in memory.
 */
package com.norletia.pro.shop

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.norletia.pro.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object PriceTracker {

    private const val PREF = "norletia_price_tracker"

    /**
     * Starts empty and stays empty until load runs.
     */
    private val _items = MutableStateFlow<List<TrackedPrice>>(emptyList())
    val items: StateFlow<List<TrackedPrice>> = _items.asStateFlow()

    fun load(ctx: Context) {
        // A missing key falls back to "[]". Corrupt JSON also ends up as an empty list through
        // decode's catch.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("items", "[]") ?: "[]"
        _items.value = decode(raw)
    }

    private fun save(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("items", encode(_items.value)).apply()
    }

    fun track(ctx: Context, title: String, url: String, store: String, price: Double?, currency: String, image: String?) {
        // Anything not starting with "http" is ignored silently; "https" also passes this check.
        if (!url.startsWith("http")) return
        // Reloads first so that the duplicate check and the prepend work on the persisted list.
        load(ctx)
        // The URL is the duplicate key, so tracking the same URL twice is a no-op.
        if (_items.value.any { it.url == url }) return
        // The id is the URL's hashCode as a string. A checkedAt of 0 marks an item that has never
        // been priced.
        val seed = TrackedPrice(
            id = url.hashCode().toString(),
            title = title.take(160), url = url, store = store,
            price = price, currency = currency, previous = null,
            checkedAt = if (price != null) System.currentTimeMillis() else 0L,
            status = if (price != null) "Price checked" else "Not checked yet",
            image = image
        )
        // New items go to the front of the list.
        _items.value = listOf(seed) + _items.value
        save(ctx); schedule(ctx)
    }

    fun untrack(ctx: Context, id: String) {
        // An unknown id leaves the list unchanged, but it is still saved.
        _items.value = _items.value.filterNot { it.id == id }
        save(ctx)
    }

    /** Periodic, best-effort background checks (≈6h). Android does not guarantee execution time. */
    fun schedule(ctx: Context) {
        runCatching {
            // Runs every 6 hours, and only while a network is connected. runCatching drops any
            // exception from building or enqueuing the request.
            val req = PeriodicWorkRequest.Builder(PriceCheckWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, calling track again leaves an already enqueued job and its period
            // untouched.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "norletia_price_checks", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    /** Tolerant parser: prefers schema.org JSON-LD offers[].price, then price meta tags. Null = can't read. */
    fun extractPrice(html: String): Pair<Double, String>? {
        // 1) JSON-LD blocks
        val ld = Regex("""(?is)<script[^>]+application/ld\+json[^>]*>(.*?)</script>""")
        for (m in ld.findAll(html)) {
            val blk = m.groupValues[1]
            // The lazy match takes the first "price" after "offers". The trailing currency group
            // is optional and sits after a lazy .*?, so it can match empty, which is why the line
            // after next searches for it again. Example: "offers":{"price":"1,299.00"} captures
            // "1,299.00".
            val p = Regex("""(?is)"offers"\s*:\s*[\[{].*?"price"\s*:\s*"?([0-9][0-9,]*\.?[0-9]*)"?.*?(?:"priceCurrency"\s*:\s*"([A-Z]{3})")?""")
                .find(blk)
            if (p != null) {
                // Commas are removed before parsing, so "1,299.00" becomes 1299.0.
                val v = p.groupValues[1].replace(",", "").toDoubleOrNull()
                var cur = p.groupValues.getOrNull(2).orEmpty()
                // Falls back to the first priceCurrency anywhere in the same block.
                if (cur.isBlank()) cur = Regex(""""priceCurrency"\s*:\s*"([A-Z]{3})"""").find(blk)?.groupValues?.get(1).orEmpty()
                // A zero or unparsable price moves on to the next JSON-LD block.
                if (v != null && v > 0) return v to cur
            }
        }
        // 2) price meta tags (either attribute order)
        val metaPrice = Regex("""(?i)<meta[^>]+(?:property|name|itemprop)=["'](?:product:price:amount|og:price:amount|price)["'][^>]*content=["']([0-9][0-9,]*\.?[0-9]*)["']""")
            .find(html) ?: Regex("""(?i)<meta[^>]+content=["']([0-9][0-9,]*\.?[0-9]*)["'][^>]*(?:property|name|itemprop)=["'](?:product:price:amount|og:price:amount|price)["']""")
            .find(html)
        // Two patterns cover content placed either before or after the name attribute.
        if (metaPrice != null) {
            val v = metaPrice.groupValues[1].replace(",", "").toDoubleOrNull()
            // The currency is searched for across the whole page, independently of the tag that
            // supplied the amount.
            val cur = Regex("""(?i)(?:product:price:currency|og:price:currency|priceCurrency)["'][^>]*content=["']([A-Z]{3})""")
                .find(html)?.groupValues?.get(1).orEmpty()
            if (v != null && v > 0) return v to cur
        }
        return null
    }

    fun format(v: Double?, cur: String): String {
        if (v == null) return "—"
        // A blank currency displays as rupees. Unknown codes are prefixed with the code and a
        // space, e.g. "JPY 500".
        val sym = when (cur) { "INR" -> "₹"; "USD" -> "$"; "GBP" -> "£"; "EUR" -> "€"; "" -> "₹"; else -> "$cur " }
        // Whole values drop their decimals, so 1299.0 gives "1,299" and 1299.5 gives "1,299.50".
        // Grouping follows the default locale.
        val n = if (v == kotlin.math.floor(v)) String.format("%,.0f", v) else String.format("%,.2f", v)
        return sym + n
    }

    /** Live checks for every tracked item (sequential). Returns newly-changed items. */
    fun checkAll(ctx: Context): List<TrackedPrice> {
        // Does blocking network I/O for each item in turn on the calling thread, so it must run
        // off the main thread.
        load(ctx)
        val changed = mutableListOf<TrackedPrice>()
        val updated = _items.value.map { t ->
            val html = runCatching {
                val conn = URL(t.url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 15000; conn.readTimeout = 20000; conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36")
                    conn.setRequestProperty("Accept-Language", "en-IN,en;q=0.9")
                    // A non-2xx response drains the error stream and yields null, which leads to
                    // the "not accessible" status.
                    if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() }
                    else { conn.errorStream?.use { it.readBytes() }; null }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            val parsed = html?.let { extractPrice(it) }
            val now = System.currentTimeMillis()
            when {
                // The stored price and previous are kept; only checkedAt and status change.
                parsed == null -> t.copy(checkedAt = now, status = "Price not accessible (site blocks automated checks or shows no price data)")
                // A change counts only if a price already existed and the difference exceeds
                // 0.009. Going from 1299.00 to 1299.005 is not a change. An item's first price
                // falls to the else branch and is not reported.
                t.price != null && kotlin.math.abs(parsed.first - t.price!!) > 0.009 -> {
                    val item = t.copy(previous = t.price, price = parsed.first,
                        currency = parsed.second.ifBlank { t.currency }, checkedAt = now, status = "Price changed")
                    changed += item; item
                }
                else -> t.copy(price = parsed.first, currency = parsed.second.ifBlank { t.currency },
                    checkedAt = now, status = "Price checked")
            }
        }
        val byId = updated.associateBy { it.id }
        // Merges the results by id into the current list rather than replacing it. Items added
        // during the check survive, and items untracked during it stay removed.
        _items.value = _items.value.map { byId[it.id] ?: it }
        save(ctx)
        return changed
    }

    fun notifyChanges(ctx: Context, changed: List<TrackedPrice>) {
        if (changed.isEmpty()) return
        // Returns silently if the service is unavailable.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created once and reused on later calls.
        if (nm.getNotificationChannel("norletia_price") == null)
            nm.createNotificationChannel(NotificationChannel("norletia_price", "Price tracking",
                NotificationManager.IMPORTANCE_DEFAULT))
        for (t in changed) {
            // The request code and notification id both come from the item id. A repeat change for
            // the same item therefore replaces its earlier notification.
            val open = PendingIntent.getActivity(ctx, t.id.hashCode(),
                Intent(Intent.ACTION_VIEW, Uri.parse(t.url)).setPackage(ctx.packageName),
                PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, "norletia_price")
                .setSmallIcon(R.drawable.ic_stat_norletia)
                .setContentTitle("Price changed: ${t.title.take(60)}")
                .setContentText("Previous ${format(t.previous, t.currency)} · Current ${format(t.price, t.currency)}")
                .setContentIntent(open).setAutoCancel(true).build()
            // A SecurityException, such as one from a denied notification permission, is swallowed
            // and that notification is dropped.
            try { nm.notify(t.id.hashCode(), n) } catch (e: SecurityException) { }
        }
    }

    /**
     * Null prices are written as JSON null, and a null image is written as an empty string.
     */
    fun encode(l: List<TrackedPrice>) = JSONArray().also { a -> l.forEach {
        a.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url).put("store", it.store)
            .put("price", it.price ?: JSONObject.NULL).put("currency", it.currency)
            .put("previous", it.previous ?: JSONObject.NULL).put("checkedAt", it.checkedAt)
            .put("status", it.status).put("image", it.image ?: ""))
    } }.toString()

    /**
     * isNull restores null prices, and a blank image becomes null again. Entries that are not
     * objects are skipped.
     */
    fun decode(raw: String): List<TrackedPrice> = try {
        val a = JSONArray(raw)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            TrackedPrice(o.optString("id"), o.optString("title"), o.optString("url"), o.optString("store"),
                if (o.isNull("price")) null else o.optDouble("price"), o.optString("currency"),
                if (o.isNull("previous")) null else o.optDouble("previous"), o.optLong("checkedAt"),
                o.optString("status"), o.optString("image").ifBlank { null })
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * User-facing wording that matches the 6-hour period used in schedule.
     */
    const val HONESTY = "Checked periodically on this phone (about every 6 hours when online; Android may delay checks). Not continuous monitoring."
}
