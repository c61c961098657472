/*
 * Keeps remote settings as Compose state: a tamper action, one pending notice and a map of ad
 * slots. init restores the cached tamper action from prefs, and load later overwrites it from the
 * app config and fetches notices and ads. The notice and ad fetches are wrapped separately, so a
 * failure in one leaves the other untouched. Gate shows the pending notice as a dialog and records
 * it as seen in the same prefs file. AdSlot renders an ad and reports views and clicks through
 * count, which writes counters off the main thread.
 */
package com.norletia.pro.license

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.account.NorletiaFirebase
import com.norletia.pro.shop.AdminConfigRepository
import com.norletia.pro.ui.overlay.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * Remote-controlled config: tamper action, one-shot notices and ad slots.
 *
 *   • app config      -> { tamperAction }
 *   • config/notices  -> { items: "[ … ]" }
 *   • config/ads      -> { slots: "{ … }" }
 *
 * The tamper action is cached in prefs and read again on the next launch.
 *
 * Notices are shown once per id (per device).
 *
 * Ads are rendered by [AdSlot] and labelled by [AdBadge].
 */
object Remote {
    /**
     * Built by load from one entry of the notices items array; blank id entries are discarded, so
     * id is always usable as a seen-flag suffix.
     */
    data class Notice(
        val id: String,
        val type: String,
        val title: String,
        val body: String,
        val link: String,
        val minVersion: String,
        /** force-update: the dialog can't be dismissed. */
        val force: Boolean,
    )
    /**
     * slot repeats the key the ad was stored under in the slots object, so the ads map key and
     * slot always match.
     */
    data class Ad(val slot: String, val type: String, val img: String, val text: String, val link: String)
    /**
     * Name of the private prefs file that holds the cached tamper action and the per-notice seen
     * flags.
     */
    private const val P = "nxt_remote"
    /**
     * Compose state, so UI reading it recomposes when init or load changes it; blank or missing
     * remote values fall back to "log".
     */
    var tamperAction: String by mutableStateOf("log"); private set

    /**
     * The one notice Gate shows; setting it to null removes the dialog on the next recomposition.
     */
    var notice: Notice? by mutableStateOf(null); private set
    // ── Ads ────────────────────────────────────────────────────────────────────
    var ads: Map<String, Ad> by mutableStateOf(emptyMap()); private set

    private val HARD = listOf("cert-mismatch", "frida", "xposed", "hook", "debugger")

    // Background of an ad slot.
    private val Panel = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE6F7FA)))

    // True when version [mine] is lower than [min]; missing parts count as 0.
    fun older(mine: String, min: String): Boolean {
        val a = mine.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val b = min.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        // Parts are compared pairwise and the first difference decides; for parsed lists [1,2] and
        // [1,2,1], index 2 gives 0 against 1, so the result is true, while equal lists return
        // false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    /**
     * Gives tamperAction its cached value before load runs; a missing entry yields "log".
     */
    fun init(ctx: Context) {
        tamperAction = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
            .getString("" , "log") ?: "log"
    }

    fun tamperBlocked(): Boolean = false

    // Admin target: "all" | "phone" | "android" | "uid:<firebaseUid>" | "device:<id>".
    private fun targeted(t: String, ctx: Context): Boolean {
        // Blank, "all", "phone" and "android" all match every device.
        val v = t.trim().lowercase()
        if (v.isEmpty() || v == "all" || v == "phone" || v == "android") return true
        if (v == "") return false
        // A failed or signed-out user lookup becomes an empty uid, so a "uid:" target can then
        // match only an empty id.
        val uid = runCatching { NorletiaFirebase.user(ctx)?.uid }.getOrNull().orEmpty()
        // The uid is cut from the untrimmed-case text, so uid matching keeps its case, unlike the
        // lowercased prefix test.
        if (v.startsWith("uid:")) return t.trim().substring(4).trim() == uid
        // Matches either the hashed device key or the install id derived from it; want is
        // lowercased, so it is compared with the lowercased install id.
        if (v.startsWith("device:")) {
            val want = v.substring(7).trim()
            val id = DeviceKey.hash(ctx)
            val inst = Licensing.installId(id).lowercase()
            return want == inst || want == id
        }
        return false
    }

    /**
     * Runs three steps in order: apply the app config if given, then notices, then ads; each later
     * step is independent of the ones before it.
     */
    suspend fun load(ctx: Context, app: JSONObject?) {
        val p = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
        // With a non-null config the tamper action is cached for the next launch, and
        // versionBlocked and premiumAsk are reset on every such load.
        app?.let {
            tamperAction = Fs.str(it, "tamperAction").orEmpty().ifBlank { "log" }
            p.edit().putString("", tamperAction).apply()
            versionBlocked = false; premiumAsk = null
        }
        // Any exception here is swallowed, leaving notice as it was.
        runCatching {
            val res = Fs.get(ctx, "config/notices")
            if (res.ok) {
                val arr = JSONArray(Fs.str(res.json(), "items") ?: "[]")
                // The first item that passes every filter becomes the notice; later items wait
                // until it is marked seen and load runs again.
                notice = (0 until arr.length()).firstNotNullOfOrNull { i ->
                    val o = arr.optJSONObject(i) ?: return@firstNotNullOfOrNull null
                    // Items without an active flag count as active, and items without a target
                    // count as "all".
                    if (!o.optBoolean("active", true)) return@firstNotNullOfOrNull null
                    if (!targeted(o.optString("target", "all"), ctx)) return@firstNotNullOfOrNull null
                    val n = Notice(o.optString(""), o.optString("type", "info"),
                        o.optString("title"), o.optString("body"), o.optString("link"),
                        o.optString("minVersion"), o.optBoolean("force"))
                    // An update notice survives only while "1.0" is lower than its minVersion; any
                    // notice already marked seen on this device is skipped.
                    when {
                        n.id.isBlank() -> null
                        n.type == "update" && n.minVersion.isNotBlank() &&
                            !older("1.0", n.minVersion) -> null
                        p.getBoolean("" + n.id, false) -> null
                        else -> n
                    }
                }
            }
        }
        // A failed or non-ok ads fetch keeps the previous ads map.
        runCatching {
            val res = Fs.get(ctx, "config/ads")
            if (res.ok) {
                // slots is itself a JSON string holding an object keyed by slot name.
                val raw = JSONObject(Fs.str(res.json(), "slots") ?: "{}")
                val map = HashMap<String, Ad>()
                raw.keys().forEach { k ->
                    val o = raw.optJSONObject(k) ?: return@forEach
                    // Slots without an enabled flag are left out, so AdSlot renders nothing for
                    // them.
                    if (o.optBoolean("enabled", false))
                        map[k] = Ad(k, o.optString("type", "image"), o.optString("img"),
                            o.optString("text"), o.optString("link"))
                }
                // The map is replaced as a whole, so slots removed remotely disappear too.
                ads = map
            }
        }
    }

    /**
     * Stores the seen flag for id and clears notice, which closes the dialog and stops the notice
     * being picked again on the next load.
     */
    internal fun mark(ctx: Context, id: String) { ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putBoolean("" + id, true).apply(); notice = null }
    // ── Force update ─────────────────────────────────────────────────────────────
    var versionBlocked: Boolean by mutableStateOf(false); private set
    var premiumAsk: String? by mutableStateOf(null); private set

    // Opens [url] in an external app; failures are ignored.
    internal fun open(ctx: Context, url: String) { try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {} }

    /**
     * Fire-and-forget impression/click counter for [slot], run on the IO
     * dispatcher so it never blocks the caller.
     */
    fun count(ctx: Context, slot: String, click: Boolean) {
        // Only the application context goes into the coroutine, so a slow write holds no Activity.
        val app = ctx.applicationContext
        // Each call starts its own scope that nothing cancels, and any error is absorbed inside
        // recordCount.
        CoroutineScope(Dispatchers.IO).launch {
            recordCount(slot, app, click)
        }
    }

    // ── Gate ---------------------------------------------------------------
    // Modal notice dialog.
    @Composable
    fun Gate() {
        val ctx = LocalContext.current
        // Keyed on Unit, so the refresh runs once each time Gate enters composition. It is placed
        // before the early return so it runs even when there is no notice.
        LaunchedEffect(Unit) {
            gateEffect(ctx)
        }
        // Reads Compose state, so the dialog appears as soon as load sets a notice.
        val n = notice ?: return
        // Update notices point to the store listing, others to the notice link.
        val market = n.type == "update"
        // For a forced notice, back and outside taps do nothing. Update notices confirm to a store
        // URL for a fixed package, and other notices confirm to PlayLinks.safe of their link.
        AlertDialog(
            onDismissRequest = {
                if (!n.force) {
                    ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("" + n.id, true).apply()
                    notice = null
                }
            },
            confirmButton = { gateConfirmButton(ctx, n, if (market) "market://details?id=com.nxtpro.browser" else PlayLinks.safe(n.link), market) },
            dismissButton = { gateDismissButton(ctx, n, market) },
            title = { gateTitle(n) },
            text = { gateText(n) },
        )
    }

    // ── Ads ----------------------------------------------------------------
    @Composable
    fun AdSlot(slot: String, modifier: Modifier = Modifier) {
        val a = ads[slot] ?: return
        val ctx = LocalContext.current
        // Fire impression once per (slot, content).
        LaunchedEffect(slot, a) {
            // Keyed on slot and the Ad value; since Ad is a data class, reloading identical
            // content does not count a second view.
            adSlotEffect(ctx, slot)
        }
        // Clicking anywhere in the box counts a click and opens the link.
        val box = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Panel)
            .border(0.6.dp, Color(0x99B7DCE6), RoundedCornerShape(14.dp))
            .clickable { adSlotClick(ctx, slot, a) }
            .padding(8.dp)
            .testTag("" + slot)
        Row(modifier = box, verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            if (a.img.isNotBlank()) {
                // data: url -> base64-decode to bytes for Coil; anything else passes through.
                val model: Any = remember(a.img) {
                    // Only the text after "base64," is decoded. If decoding fails, the original
                    // string goes to Coil instead.
                    if (a.img.startsWith("data:")) {
                        runCatching {
                            Base64.decode(a.img.substringAfter("base64,"),
                                Base64.DEFAULT)
                        }.getOrNull() ?: a.img
                    } else a.img
                }
                // Without text, the image takes the spare width at 90dp tall; with text, it
                // shrinks to a 56dp thumbnail.
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = (if (a.text.isBlank()) Modifier.weight(1f).height(90.dp)
                        else Modifier.size(56.dp)).clip(RoundedCornerShape(10.dp)),
                )
            }
            // The text takes the remaining width, so the badge stays at the row's end.
            if (a.text.isNotBlank()) {
                Spacer(Modifier.width(10.dp))
                Text(a.text, modifier = Modifier.weight(1f), color = Color(0xFF22313F), fontSize = 14.sp)
            }
            // Every rendered ad carries the badge.
            AdBadge(Modifier.padding(start = 6.dp))
        }
    }

    @Composable
    fun AdBadge(modifier: Modifier = Modifier) {
        // Dark rounded label tagged ad_label for UI tests.
        Text("", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = modifier.clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF1F2937)).padding(horizontal = 6.dp, vertical = 1.dp).testTag("ad_label"))
    }
    // Admin feature switches and the home config load together at the start.
    private suspend fun gateEffect(ctx: Context) {
        // Both loads run in sequence inside Gate's launched effect, so the second starts only
        // after the first returns.
        AdminConfigRepository.refreshAsync(ctx)
        HomeBanner.load(ctx)
    }

    // Opens the link (store listing or a Play link); a notice that isn't forced is then marked seen.
    @Composable
    private fun gateConfirmButton(ctx: Context, n: Notice, url: String, market: Boolean) {
        // The link is opened before marking, and a forced notice stays on screen after the link
        // opens.
        TextButton(onClick = {
            if (url.isNotBlank()) open(ctx, url)
            if (!n.force) mark(ctx, n.id)
        }) { Text(if (market) "Update" else if (url.isNotBlank()) "Open" else "OK") }
    }

    // A forced notice has no dismiss button.
    @Composable
    private fun gateDismissButton(ctx: Context, n: Notice, market: Boolean) {
        // Together with the guarded dismiss request, this leaves a forced notice with no way to
        // close it.
        if (n.force) return
        TextButton(onClick = { mark(ctx, n.id) }) { Text(if (market) "Later" else "Close") }
    }

    @Composable
    private fun gateTitle(n: Notice) = Text(n.title)

    @Composable
    private fun gateText(n: Notice) = Text(n.body)

    /**
     * Counts a view, never a click.
     */
    private fun adSlotEffect(ctx: Context, slot: String) = count(ctx, slot, click = false)

    /**
     * The click is counted even when the ad has no link to open.
     */
    private fun adSlotClick(ctx: Context, slot: String, a: Ad) {
        count(ctx, slot, click = true)
        if (a.link.isNotBlank()) open(ctx, a.link)
    }

    // Adds one view or click to adstats/<slot>.
    private suspend fun recordCount(slot: String, app: Context, click: Boolean) {
        // Increments clicks or views on adstats/slot by one in a single committed write; any
        // failure is dropped, so counting never surfaces an error.
        runCatching {
            val w = Fs.update("adstats/$slot", JSONObject(), transforms = listOf(Fs.inc(if (click) "clicks" else "views", 1)))
            Fs.commit(app, JSONArray().put(w))
        }
    }
}
