/*
 * Finds the sites a person opens on several separate days, downloads those pages in the
 * background, and records link titles that were not there on the last download as notes shown in a
 * bell dialog. During browsing, visit keeps a list of visit days for each host in a private
 * SharedPreferences file. frequent reads that list back, and checkNow walks the resulting hosts on
 * a worker thread. checkNow stores each host's last fetch time and title list under "state" and
 * posts new notes to the main looper. notes is Compose state, so SiteWatchBell redraws when it is
 * reassigned. load must run before notes are read or changed.
 */
package com.norletia.pro.smart

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.norletia.pro.R
import com.norletia.pro.privacy.SafeGuard
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.GlassGlyph
import com.norletia.pro.ui.glass.GlassPalette
import com.norletia.pro.ui.overlay.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Site watcher, all on-device.
 *
 * Any non-adult site opened on 3+ distinct days becomes watched automatically. A check fetches
 * each watched site's HTML and compares its link titles to the ones seen last time; a fresh
 * title is recorded as a [Note].
 *
 * No account, no identity, everything stays on this phone; private-mode visits aren't recorded.
 */
object SiteWatch {

    /**
     * at is the epoch-millisecond time of the check that found the update. read is false for a new
     * note and becomes true only through markRead. Notes are stored with the one-letter JSON keys
     * h, s, u, t and r.
     */
    data class Note(val host: String, val subject: String, val url: String, val at: Long, val read: Boolean = false)

    /**
     * Newest first, because checkNow puts each new note at the front. The list is always replaced,
     * never changed in place, so Compose readers see every change. checkNow makes its writes on
     * the main thread.
     */
    var notes by mutableStateOf(listOf<Note>())
    private var loaded = false
    private const val PREFS_FILE = "site_watch"
    const val FREQ = 3        // visited on this many distinct days ⇒ watched
    const val MAX_HOSTS = 12  // cap how many sites are checked per run

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun load(c: Context) {
        // The flag is set before parsing, so later calls never overwrite the in-memory notes with
        // the stored copy, and a failed parse is not tried again.
        if (loaded) return; loaded = true
        notes = runCatching {
            val a = JSONArray(prefs(c).getString("notes", "[]"))
            (0 until a.length()).map { val o = a.getJSONObject(it)
                // Missing fields fall back to empty strings, time 0 and unread. Any malformed JSON
                // leaves an empty list.
                Note(o.optString("h"), o.optString("s"), o.optString("u"), o.optLong("t"), o.optBoolean("r")) }
        }.getOrDefault(emptyList())
    }

    private fun saveNotes(c: Context) {
        // Only the first 60 notes, which are the newest, are written. Older ones stay in memory
        // until the process ends.
        val a = JSONArray(); notes.take(60).forEach { a.put(JSONObject().put("h", it.host).put("s", it.subject).put("u", it.url).put("t", it.at).put("r", it.read)) }
        prefs(c).edit().putString("notes", a.toString()).apply()
    }

    fun unread(): Int = notes.count { !it.read }
    /**
     * markRead copies every note with read set to true and saves the list. clear also overwrites
     * the stored array with an empty one.
     */
    fun markRead(c: Context) { notes = notes.map { it.copy(read = true) }; saveNotes(c) }
    fun clear(c: Context) { notes = emptyList(); saveNotes(c) }

    // ---- like-tracking (from browsing) ----

    /** Record a page visit (auto "like" when a site is opened on 3+ days). Skips incognito/tor. */
    fun visit(c: Context, url: String, incognito: Boolean, tor: Boolean) {
        // Private visits return before anything is stored. Only URLs starting with "http" are
        // counted.
        if (incognito || tor || !url.startsWith("http")) return
        // Empty hosts and hosts containing the two search-engine substrings are never tracked.
        val h = HabitFlow.host(url); if (h.isEmpty() || h.contains("google.") || h.contains("bing.")) return
        if (isAdult(c, h, url, null)) return   // never watch/like adult sites
        runCatching {
            // "visits" maps each host to {d: day numbers, u: last URL, n: total visits}. Any JSON
            // error drops this visit without saving.
            val p = prefs(c); val all = JSONObject(p.getString("visits", "{}") ?: "{}")
            val e = all.optJSONObject(h) ?: JSONObject()
            // count distinct days visited (so repeat clicks in ONE sitting don't count as loyalty)
            val day = System.currentTimeMillis() / 86_400_000L
            val days = e.optJSONArray("d") ?: JSONArray()
            if ((0 until days.length()).none { days.optLong(it) == day }) days.put(day)
            // Only the latest 14 day numbers are kept, so FREQ is checked against those days
            // alone.
            while (days.length() > 14) days.remove(0)
            // u keeps the URL without its fragment. n grows on every visit, including visits on
            // the same day, and is used only for ranking.
            e.put("d", days).put("u", url.substringBefore('#')).put("n", e.optInt("n") + 1)
            all.put(h, e); p.edit().putString("visits", all.toString()).apply()
        }
    }

    /** Hosts visited on at least [FREQ] distinct days, with their last URL, most-visited first. */
    fun frequent(c: Context): List<Pair<String, String>> = runCatching {
        val all = JSONObject(prefs(c).getString("visits", "{}") ?: "{}")
        all.keys().asSequence()
            .mapNotNull { h -> val e = all.getJSONObject(h); val days = e.optJSONArray("d")?.length() ?: 0
                // A host qualifies only with at least FREQ retained days. For example, host A with
                // d=[1,2,3] and n=9 ranks above host B with d=[1,5,6,7] and n=4. Host C with
                // d=[1,2] is dropped.
                if (days >= FREQ) Triple(h, e.optString("u"), e.optInt("n")) else null }
            .sortedByDescending { it.third }   // rank by visit count
            .take(MAX_HOSTS)
            .map { it.first to it.second }.toList()
    }.getOrDefault(emptyList())

    /** Adult filter via [SafeGuard]. */
    fun isAdult(c: Context, h: String, url: String, title: String?): Boolean = runCatching {
        // Reloads SafeGuard on every call. Any exception counts as not adult.
        SafeGuard.load(c); SafeGuard.isAdultHost(h) || SafeGuard.urlHasAdultWords(url) || SafeGuard.titleIsAdult(title)
    }.getOrDefault(false)

    // ---- notifications (background) ----

    fun schedule(c: Context) {
        runCatching {
            // Repeats every FREQ hours, here 3, and only on an unmetered network. With KEEP, an
            // existing job of the same name stays as it is, so calling this repeatedly does not
            // restart its timer.
            val req = PeriodicWorkRequest.Builder(SiteWatchWorker::class.java, FREQ.toLong(), TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()).build()
            WorkManager.getInstance(c).enqueueUniquePeriodicWork("nxt_site_updates", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    // Per-host cooldown: a site is fetched at most once per this interval.
    const val GAP_MS = 30 * 60 * 1000L

    private fun notify(c: Context, n: Note, unread: Int) {
        // Site-update notifications are turned off: this only removes the "site_updates" channel.
        runCatching {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).deleteNotificationChannel("site_updates")
        }
    }
    @Suppress("unused") private fun notifyOld(c: Context, n: Note, unread: Int) { // not called anywhere
        runCatching {
            val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(NotificationChannel("site_updates", "Site updates", NotificationManager.IMPORTANCE_DEFAULT))
            val open = Intent(Intent.ACTION_VIEW, Uri.parse(n.url)).setPackage(c.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = PendingIntent.getActivity(c, n.host.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notif = NotificationCompat.Builder(c, "site_updates").setSmallIcon(R.drawable.ic_stat_norletia)
                .setContentTitle("Update: ${n.host}").setContentText(n.subject)
                .setNumber(unread).setAutoCancel(true).setContentIntent(pi).build()
            mgr.notify((n.host.hashCode() and 0xff) + 20851, notif)
        }
    }

    // ---- the check ----

    /** Kick an immediate (background) check. */
    fun check(c: Context) {
        // Uses the application context, so the worker thread holds no Activity.
        val app = c.applicationContext; load(app); schedule(app); notify(app, Note("", "", "", 0), 0) // removes the old site-updates channel
        // Network work runs off the main thread.
        Thread { checkNow(app) }.start()
    }

    /** The real check: compare each watched site's current titles to last-seen, record the NEW ones. */
    fun checkNow(app: Context) {
        load(app)
        runCatching {
            // "state" maps each host to {t: last fetch time in ms, l: titles from that fetch}.
            val p = prefs(app); val state = JSONObject(p.getString("state", "{}") ?: "{}")
            val now = System.currentTimeMillis()
            for ((h, url) in frequent(app)) {
                val prev = state.optJSONObject(h) ?: JSONObject()
                // rate-limit per host to once per GAP_MS
                if (now - prev.optLong("t") < GAP_MS) continue
                if (isAdult(app, h, url, null)) continue
                // SKIP sign-in / auth pages — a diff there is just a sign-in screen changing
                val pathOnly = runCatching { URI(url).path }.getOrNull().orEmpty()
                // Tested against the host plus the path. A label such as "accounts." or "login."
                // at the start or after a dot matches, for example accounts.example.com. So does a
                // path segment such as /signin/x.
                if ("""(?i)(^|\.)(accounts|login|signin|auth|id|sso|passport)\.|(?i)/(login|signin|sign-in|auth)"""
                        .toRegex().containsMatchIn(h + pathOnly)) continue
                // A failed fetch leaves this host's state unchanged, so it is tried again on the
                // next run with no cooldown.
                val html = fetch(url) ?: continue
                val titles = linkTitles(html).filter { !SafeGuard.titleIsAdult(it) } // clean feed only
                val prevTitles = prev.optJSONArray("l")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                // The first successful fetch only stores a baseline and creates no note.
                if (!prevTitles.isNullOrEmpty()) {
                    val fresh = fresh(prevTitles, titles)
                    // Guard interstitials: a fresh "sign in / log in" title means a sign-in page — never record it.
                    val looksInterstitial = fresh.any { Regex("""(?i)\b(sign ?in|log ?in)\b""").containsMatchIn(it) }
                    // fresh.size < titles.size requires at least one old title still on the page,
                    // so if every title is new, nothing is recorded. For example, with 20 titles
                    // of which 3 are new, the subject is "New on h: " plus the first 70 characters
                    // of the first new title plus " (+2 more)".
                    if (fresh.isNotEmpty() && fresh.size < titles.size && !looksInterstitial) {
                        val note = Note(h, "New on $h: " + fresh.first().take(70) +
                            (if (fresh.size > 1) " (+${fresh.size - 1} more)" else ""), url, now)
                        // notes is Compose state, so it is changed on the main thread. Each update
                        // is posted separately, one per host.
                        Handler(Looper.getMainLooper()).post {
                            notes = listOf(note) + notes; saveNotes(app); notify(app, note, unread())
                        }
                    }
                }
                // Whenever a fetch succeeds, the baseline and time move forward, whether or not a
                // note was made.
                state.put(h, JSONObject().put("t", now).put("l", JSONArray(titles)))
            }
            // Written once after the loop. An exception anywhere in the loop drops every state
            // update from this run.
            p.edit().putString("state", state.toString()).apply()
        }
    }

    /** Pure: the titles this visit has that the last visit didn't — a NEW post. */
    fun fresh(old: List<String>, now: List<String>): List<String> { val have = old.toHashSet(); return now.filter { it !in have } }

    /** Pure: the visible link-titles in a page, cleaned + deduped. */
    fun linkTitles(html: String): List<String> =
        Regex("""<a\b[^>]*>(.*?)</a>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(html).map { it.groupValues[1].replace(Regex("<[^>]+>"), " ").replace(Regex("&[a-z#0-9]+;"), " ").replace(Regex("\\s+"), " ").trim() }
            .filter { it.length in 12..120 }.distinct().take(80).toList()

    /**
     * Gives up after 8 s to connect or 10 s to read. Any status outside 200–299, including
     * redirects the connection does not follow, returns null. At most 600,000 bytes are decoded,
     * always as UTF-8. Any exception returns null.
     */
    private fun fetch(u: String): String? = runCatching {
        val c = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 10000; setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36")
        }
        try {
            if (c.responseCode in 200..299) c.inputStream.use { String(it.readBytes().take(600_000).toByteArray(), Charsets.UTF_8) } else { c.errorStream?.close(); null }
        } finally { c.disconnect() }
    }.getOrNull()
}

/**
 * Bell button that loads and checks the on-device site updates and opens
 * the updates inbox; tapping an entry hands its url to [onOpen].
 */
@Composable
fun SiteWatchBell(onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Runs once each time the bell enters composition, starting a background check. The per-host
    // cooldown limits the fetches that actually happen.
    LaunchedEffect(Unit) {
        SiteWatch.load(ctx)
        SiteWatch.check(ctx)
    }
    // Dialog visibility lives only in this composition.
    var open by remember { mutableStateOf(false) }
    SiteWatch.unread()
    Box(
        modifier
            .size(36.dp)
            .shadow(
                4.dp,
                CircleShape,
                clip = false,
                ambientColor = Color(0xFF5C7491),
                spotColor = Color(0xFF5C7491),
            )
            .background(Color.White.copy(alpha = 0.82f), CircleShape)
            .border(0.75.dp, Color(0x66A9C4DD), CircleShape)
            .clickable { open = true }
            .testTag("home_bell"),
        contentAlignment = Alignment.Center,
    ) {
        GlassGlyph(
            Icons.Default.Notifications,
            "Site updates",
            Modifier.size(24.dp),
            GlassPalette.pair("bell"),
        )
    }
    if (open) {
        // Dismissing and pressing Done both mark every note read. Clear empties the list but
        // leaves the dialog open, so it then shows the empty-state text.
        AlertDialog(
            onDismissRequest = {
                open = false
                SiteWatch.markRead(ctx)
            },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    SiteWatch.markRead(ctx)
                }) { Text("Done") }
            },
            dismissButton = {
                TextButton(onClick = { SiteWatch.clear(ctx) }) { Text("Clear") }
            },
            title = { Text("Site updates") },
            text = {
                if (SiteWatch.notes.isEmpty()) {
                    Text(
                        "No updates yet. Sites you open often in normal tabs (on 3+ days) are checked when you return; new posts show here. Never Incognito / Tor.",
                        fontSize = 12.sp,
                    )
                } else {
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        items(SiteWatch.notes) { x ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Closes the dialog and marks every note read, not just
                                        // this one, before passing the URL to onOpen.
                                        open = false
                                        SiteWatch.markRead(ctx)
                                        onOpen(x.url)
                                    }
                                    .padding(vertical = 6.dp)
                            ) {
                                // Notes already read are shown in gray.
                                Text(
                                    x.subject,
                                    color = if (x.read) Color.Gray else Color.Unspecified,
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                )
                                Text(
                                    x.url,
                                    color = Color(0xFF1E88E5),
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                )
                                // Shown in the device's default locale and time zone.
                                Text(
                                    SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                                        .format(Date(x.at)),
                                    color = Color.Gray,
                                    fontSize = 10.sp,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}
