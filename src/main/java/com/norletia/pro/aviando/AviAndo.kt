/*
 * Session state sits in volatile fields shared by the accept thread, one daemon thread per
 * connection and a staleness thread, while listener callbacks are posted to the main looper.
 * requestConnect opens the server, records a new want and marks the session active. Each /state
 * poll stamps lastPoll, adopts the PC's status (which may end the session) and replies with want,
 * seq, the want's age and an apps signature. The session ends in end(), called on user disconnect,
 * on a PC-reported close, or by the staleness thread. init must run first, because autoOff and the
 * reply paths read app.
 */
package com.norletia.pro.aviando

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * AviAndo, phone side of the USB session: a loopback server on [AviAndoProtocol.PORT] that the
 * PC reaches through `adb forward`. The PC polls `/state` (what the phone wants: connect or stop,
 * and its own status in `st`/`name`/`by`), and reads the launcher apps from `/apps` and `/icons`.
 * USB debugging is switched on/off here when the app holds WRITE_SECURE_SETTINGS.
 */
object AviAndo {
    @Volatile var sessionActive = false
    @Volatile var closedByPc = false
    @Volatile var pcStatus = ""
    @Volatile var pcName = ""
    @Volatile var lastNote = ""
    var onChange: (() -> Unit)? = null
    var onClosedByPc: (() -> Unit)? = null

    /**
     * seq increments on every setWant, so two requests with the same want still differ in the
     * /state reply.
     */
    @Volatile private var want = ""
    @Volatile private var seq = 0
    @Volatile private var wantAt = 0L
    /**
     * Time of the latest /state request; the staleness thread compares its age with STALE_MS.
     */
    @Volatile private var lastPoll = 0L
    @Volatile private var server: ServerSocket? = null
    /**
     * Application context, set once by init. Until then /state reports no adb control and a zero
     * apps signature, and /apps and /icons come back empty.
     */
    private var app: Context? = null

    /**
     * Kept in the private "aviando" preferences with a default of true; before init the getter
     * gives true and the setter does nothing.
     */
    var autoOff: Boolean
        get() = app?.getSharedPreferences("aviando", Context.MODE_PRIVATE)?.getBoolean("auto_off", true) ?: true
        set(v) { app?.getSharedPreferences("aviando", Context.MODE_PRIVATE)?.edit()?.putBoolean("auto_off", v)?.apply() }

    fun init(ctx: Context) { if (app == null) app = ctx.applicationContext }

    fun adbOn(ctx: Context): Boolean =
        try { Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 } catch (_: Throwable) { false }

    fun canToggleAdb(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /**
     * False without trying when WRITE_SECURE_SETTINGS is missing, and also when the write throws.
     */
    private fun setAdb(ctx: Context, on: Boolean): Boolean =
        canToggleAdb(ctx) && try { Settings.Global.putInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, if (on) 1 else 0) } catch (_: Throwable) { false }

    /** USB data link (sticky USB_STATE), or at least USB power. */
    fun usbConnected(ctx: Context): Boolean {
        // A null receiver returns the current sticky intent without registering anything;
        // USB_STATE is tried first, then the battery's plug type.
        val usb = try { ctx.registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE")) } catch (_: Throwable) { null }
        if (usb != null) return usb.getBooleanExtra("connected", false)
        val bat = try { ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) } catch (_: Throwable) { null }
        return bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB
    }

    /** Listen so the PC can see the phone, without asking for a session yet. */
    fun prearm(ctx: Context) { init(ctx); startServer() }

    /** Stop listening when no session needs it. */
    fun disarm(ctx: Context) {
        init(ctx)
        // An active session keeps the server listening.
        if (sessionActive) return
        try { server?.close() } catch (_: Throwable) {}
        server = null
    }

    /** Asks the PC for a session; returns a note for the user ("" = nothing to say). */
    fun requestConnect(ctx: Context): String {
        init(ctx)
        startServer()
        // If turning adb on fails, adbOn still reads false below and the note tells the user.
        if (!adbOn(ctx)) setAdb(ctx, true)
        closedByPc = false
        sessionActive = true
        setWant("connect")
        AviAndoNotice.show(ctx.applicationContext, pcStatus, pcName)
        // These checks run after the adb attempt; the cable is only checked once adb is on.
        lastNote = when {
            !adbOn(ctx) -> "USB debugging is off — turn it on once (steps below)."
            !usbConnected(ctx) -> "Connect the USB cable to the PC."
            else -> ""
        }
        changed()
        return lastNote
    }

    fun requestDisconnect(ctx: Context) {
        init(ctx)
        setWant("stop")
        // setWant runs before end so the next poll sees "stop", although the session is already
        // marked inactive.
        end(ctx.applicationContext, "ended", byPc = false)
    }

    private fun end(ctx: Context, reason: String, byPc: Boolean) {
        sessionActive = false
        closedByPc = byPc
        pcStatus = "ended"
        AviAndoNotice.show(ctx, "ended", pcName)
        if (AviAndoProtocol.shouldTurnAdbOff(autoOff, canToggleAdb(ctx), reason)) setAdb(ctx, false)
        changed()
        // Only a PC-side close fires onClosedByPc, after the state change is posted.
        if (byPc) main { onClosedByPc?.invoke() }
    }

    /**
     * wantAt lets /state report how long ago the current request was made.
     */
    private fun setWant(w: String) { want = w; seq++; wantAt = System.currentTimeMillis() }

    private fun changed() = main { onChange?.invoke() }
    /**
     * Exceptions from a callback are swallowed on the main thread and never reach the server
     * threads.
     */
    private fun main(f: () -> Unit) { Handler(Looper.getMainLooper()).post { try { f() } catch (_: Throwable) {} } }

    @Synchronized private fun startServer() {
        if (server != null) return
        val ss = try { ServerSocket(AviAndoProtocol.PORT, 8, InetAddress.getByName("127.0.0.1")) } catch (_: Throwable) { return }
        server = ss
        Thread({
            while (!ss.isClosed) {
                // A failed accept, including the socket being closed by disarm, ends the loop; use
                // closes each connection after handling.
                val s = try { ss.accept() } catch (_: Throwable) { break }
                Thread { try { s.use { handle(it) } } catch (_: Throwable) {} }.apply { isDaemon = true }.start()
            }
        }, "aviando").apply { isDaemon = true }.start()
        // a PC that stops polling during a session counts as gone
        Thread({
            // Stops once disarm clears server or the socket closes.
            while (server === ss && !ss.isClosed) {
                try { Thread.sleep(5_000) } catch (_: Throwable) { break }
                val ctx = app ?: continue
                // If the PC reported running and then no poll arrives for longer than STALE_MS,
                // the next 5-second tick clears the status and ends the session with reason
                // "timeout".
                if (sessionActive && pcStatus == "running" && System.currentTimeMillis() - lastPoll > AviAndoProtocol.STALE_MS) {
                    pcStatus = ""
                    end(ctx, "timeout", byPc = false)
                }
            }
        }, "aviando-stale").apply { isDaemon = true }.start()
    }

    private fun handle(s: Socket) {
        s.soTimeout = 5000
        val inp = s.getInputStream()
        val line = readLine(inp)
        // Skips header lines up to the blank one; any request body is never read.
        while (true) { val l = readLine(inp); if (l.isNullOrEmpty()) break }
        // If the protocol parser throws, the second token of the request line is used as the path,
        // without its query and with no parameters; a missing line yields "{}".
        val req = try { AviAndoProtocol.parseRequestLine(line) } catch (_: Throwable) {
            line?.trim()?.split(' ')?.getOrNull(1)?.substringBefore('?')?.let { it to emptyMap<String, String>() }
        }
        val body = if (req == null) "{}" else answer(req.first, req.second)
        s.getOutputStream().apply { write(AviAndoProtocol.httpOk(body)); flush() }
    }

    /** One request of the PC: `/state`, `/apps`, `/icons`. */
    internal fun answer(path: String, q: Map<String, String>): String {
        val ctx = app
        return when (path) {
            "/state" -> {
                lastPoll = System.currentTimeMillis()
                // A blank name is ignored; others are cut to 40 characters.
                q["name"]?.let { if (it.isNotBlank()) pcName = it.take(40) }
                val st = q["st"]
                // Only a changed status acts: a PC-side close ends an active session, and any
                // other change refreshes the notice.
                if (st != null && st != pcStatus) {
                    pcStatus = st
                    if (ctx != null) {
                        if (AviAndoProtocol.closedByPc(st, q["by"]) && sessionActive) end(ctx, "ended", byPc = true)
                        else if (sessionActive) { AviAndoNotice.show(ctx, st, pcName); changed() }
                    }
                }
                val adbAuto = ctx != null && canToggleAdb(ctx)
                // The apps signature is recomputed on every poll and changes when any launcher
                // entry's package, activity or version changes.
                AviAndoProtocol.stateJson3(want, seq, System.currentTimeMillis() - wantAt, Build.MODEL, Build.VERSION.SDK_INT, adbAuto,
                    if (ctx == null) 0L else appsSig(apps(ctx)))
            }
            "/apps" -> AviAndoProtocol.appsJson(if (ctx == null) emptyList() else apps(ctx))
            "/icons" -> {
                if (ctx == null) return AviAndoProtocol.iconsJson(emptyList(), 0)
                val size = AviAndoProtocol.iconSize(q["size"])
                val pkgs = AviAndoProtocol.iconPkgs(q["pkgs"])
                // With pkgs given, icons are keyed by package and packages whose icon fails are
                // dropped.
                if (pkgs.isNotEmpty()) AviAndoProtocol.iconsJson(pkgs.mapNotNull { p -> icon(ctx, p, size)?.let { p to it } }, 0, byPkg = true)
                else {
                    val all = apps(ctx)
                    // Otherwise the reply's next cursor is r.last + 1, or -1 once the range is
                    // empty or reaches the end. Example: with 25 apps, a range 0..19 gives 20, and
                    // a range 20..24 gives -1.
                    val r = AviAndoProtocol.iconRange(all.size, q["from"]?.toIntOrNull() ?: 0)
                    AviAndoProtocol.iconsJson(r.mapNotNull { i -> icon(ctx, all[i].pkg, size)?.let { all[i].pkg to it } },
                        if (r.isEmpty() || r.last + 1 >= all.size) -1 else r.last + 1)
                }
            }
            else -> "{}"
        }
    }

    /** The launcher apps, sorted as the `/apps` reply sorts them. */
    internal fun apps(ctx: Context): List<AviAndoProtocol.App> {
        val pm = ctx.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return try {
            pm.queryIntentActivities(main, 0).map { ri ->
                val ai = ri.activityInfo
                // Version 0 when the package info can't be read.
                val ver = try { pm.getPackageInfo(ai.packageName, 0).longVersionCode } catch (_: Throwable) { 0L }
                AviAndoProtocol.App(ri.loadLabel(pm).toString(), ai.packageName, ai.name,
                    (ai.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0, ver)
            }.sortedBy { it.label.lowercase() }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * The fold depends on order, which is why apps() sorts by label first.
     */
    private fun appsSig(apps: List<AviAndoProtocol.App>): Long =
        apps.fold(17L) { h, a -> h * 31 + (a.pkg + a.act).hashCode() * 7 + a.ver }

    private fun icon(ctx: Context, pkg: String, size: Int): String? = try {
        val d = ctx.packageManager.getApplicationIcon(pkg)
        // The icon is drawn scaled into a square of size pixels, stored as PNG and returned as
        // Base64 without line breaks; any failure gives null.
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, size, size); d.draw(Canvas(b))
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (_: Throwable) { null }

    /**
     * Reads byte by byte, dropping CR and stopping at LF or at 4096 characters. It returns null
     * only when the stream ends before any byte, and each byte becomes one char.
     */
    private fun readLine(i: java.io.InputStream): String? {
        val b = StringBuilder()
        while (b.length < 4096) {
            val c = i.read(); if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) break
            if (c != '\r'.code) b.append(c.toChar())
        }
        return b.toString()
    }
}
