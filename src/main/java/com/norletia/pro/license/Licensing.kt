package com.norletia.pro.license

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Access verdict read by the gate, the paywall, Billing, Remote and Settings.
 *
 *   subscriptions/<DeviceKey.hash> { firstSeen, grantUntil, blocked }   (admin grant / block)
 *   config/app                { free }                             (free for everyone)
 *
 * The free period runs 28 days per device from the earlier of this install's first start and the
 * server's firstSeen. Access needs a successful online check at least every 3 days. A Play
 * subscription comes from Billing through [onPlaySub]. Time never runs backwards here: the latest
 * time seen is kept.
 */
object Licensing {
    enum class Kind { CHECKING, TRIAL, GRANT, SUBSCRIBED, FREE, EXPIRED, OFFLINE, BLOCKED, TAMPERED }

    data class State(val allowed: Boolean, val kind: Kind, val daysLeft: Int = 0)

    const val TRIAL_DAYS = 28
    const val ONLINE_DAYS = 3
    private const val DAY = 24 * 60 * 60_000L
    private const val P = "nxt_license"

    var state: State by mutableStateOf(State(false, Kind.CHECKING)); private set
    var playProduct: String by mutableStateOf(""); private set
    @Volatile private var playActive = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)
    @Volatile private var triedAt = 0L

    /** Short id of this install for support and admin targeting ("device:<id>"). */
    fun installId(deviceHash: String): String = deviceHash.take(8).uppercase()

    /** Decides from what is known, connects Billing, and checks online at most every 10 minutes. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        val p = prefs(app)
        if (!p.contains("firstRun")) p.edit().putLong("firstRun", System.currentTimeMillis()).apply()
        Remote.init(app)
        state = decide(app, System.currentTimeMillis())
        Billing.connect(app)
        if (System.currentTimeMillis() - triedAt < 10 * 60_000) return
        triedAt = System.currentTimeMillis()
        scope.launch { runCatching { refresh(app) } }
    }

    /** Online check: reads (or creates) this device's licence record and the global free switch. */
    suspend fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        if (!running.compareAndSet(false, true)) return
        try {
            Guard.check(app)
            val doc = "subscriptions/" + DeviceKey.hash(app)
            var res = Fs.get(app, doc)
            if (res.code == 404) {
                val create = Fs.update(doc, JSONObject().put("code", Fs.s(installId(DeviceKey.hash(app)))),
                    transforms = listOf(Fs.serverTime("firstSeen")), mustNotExist = true)
                Fs.commit(app, JSONArray().put(create))
                res = Fs.get(app, doc)
            }
            if (res.ok) {
                val d = res.json()
                val cfg = Fs.get(app, "config/app")
                prefs(app).edit()
                    .putLong("checkedAt", System.currentTimeMillis())
                    .putLong("firstSeen", Fs.time(d, "firstSeen") ?: 0L)
                    .putLong("grantUntil", Fs.time(d, "grantUntil") ?: 0L)
                    .putBoolean("blocked", Fs.bool(d, "blocked"))
                    .putBoolean("free", cfg.ok && Fs.bool(cfg.json(), "free"))
                    .apply()
            }
            state = decide(app, System.currentTimeMillis())
        } finally {
            running.set(false)
        }
    }

    /** Play's verdict from Billing: an active subscription and its product id. */
    fun onPlaySub(ctx: Context, active: Boolean, productId: String) {
        playActive = active
        playProduct = if (active) productId else ""
        state = decide(ctx.applicationContext, System.currentTimeMillis())
    }

    internal fun decide(ctx: Context, time: Long): State {
        val p = prefs(ctx)
        // The latest time seen so far: setting the clock back gains no days.
        val now = maxOf(time, p.getLong("seenAt", 0L))
        p.edit().putLong("seenAt", now).apply()
        val firstRun = p.getLong("firstRun", now)
        val checkedAt = p.getLong("checkedAt", 0L)
        val firstSeen = p.getLong("firstSeen", 0L)
        val grantUntil = p.getLong("grantUntil", 0L)
        // Before the first online check the 3 days run from this install's first start.
        val lastOnline = if (checkedAt > 0) checkedAt else firstRun
        val trialStart = if (firstSeen in 1 until firstRun) firstSeen else firstRun
        return when {
            p.getBoolean("blocked", false) -> State(false, Kind.BLOCKED)
            !Guard.certOk && Remote.tamperBlocked() -> State(false, Kind.TAMPERED)
            now - lastOnline > ONLINE_DAYS * DAY -> State(false, Kind.OFFLINE)
            p.getBoolean("free", false) -> State(true, Kind.FREE)
            playActive -> State(true, Kind.SUBSCRIBED)
            grantUntil > now -> State(true, Kind.GRANT, daysUntil(grantUntil, now))
            trialStart + TRIAL_DAYS * DAY > now -> State(true, Kind.TRIAL, daysUntil(trialStart + TRIAL_DAYS * DAY, now))
            else -> State(false, Kind.EXPIRED)
        }
    }

    private fun daysUntil(end: Long, now: Long): Int = ((end - now + DAY - 1) / DAY).toInt()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(P, Context.MODE_PRIVATE)
}
