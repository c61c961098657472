/*
 * Builds a vertical settings screen in code that offers three ways to link the phone to a PC: a
 * Wi-Fi PIN the PC types in, screen sharing to an address typed with the PC's PIN, and the
 * touchpad. Button taps change the pairing request in WifiLink or drive ScreenCast. paint() turns
 * their state into the PIN and status texts. paint() runs once a second while the screen is
 * resumed and also whenever ScreenCast reports a status change. The companion object holds the
 * start helpers and the check that limits sharing to local-network hosts.
 */
package com.norletia.pro.mirror

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.InetAddress

/** Mirror, advanced: the Wi-Fi PIN for the PC, phone screen → PC by address and the PC's PIN, and NorleTia Mouse. */
class MirrorActivity : Activity() {
    private lateinit var pin: TextView
    private lateinit var status: TextView
    private lateinit var base: EditText
    private lateinit var pcPin: EditText
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Runs paint() and then schedules itself again 1000 ms later, so it keeps refreshing until
     * onPause removes it.
     */
    private val tick = object : Runnable { override fun run() { paint(); ui.postDelayed(this, 1000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Padding sizes are in dp and are multiplied by density, so 18 at density 2.0 becomes 36
        // px.
        val d = resources.displayMetrics.density
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0b0f1e"))
            setPadding((18 * d).toInt(), (24 * d).toInt(), (18 * d).toInt(), (18 * d).toInt())
        }
        col.addView(TextView(this).apply { text = "🖥 Mirror to PC"; textSize = 26f; setTextColor(Color.CYAN) })
        col.addView(note("Wi-Fi: tap the button, then type this PIN on the PC (NxT PrO PC › Mirror)."))
        col.addView(Button(this).apply { text = "Show a PIN for the PC"; isAllCaps = false; setOnClickListener { WifiLink.setWant(this@MirrorActivity, "mirror"); paint() } })
        pin = TextView(this).apply { textSize = 44f; setTextColor(Color.parseColor("#78AAFF")) }
        col.addView(pin)
        col.addView(note("By address: the PC's address and the PIN the PC shows."))
        // Filled in with the base address saved by the last share, or left empty when there is
        // none.
        base = EditText(this).apply { hint = "http://192.168.1.20:8787"; setText(ScreenCast.lastBase(this@MirrorActivity) ?: ""); setTextColor(Color.WHITE); setHintTextColor(Color.GRAY) }
        pcPin = EditText(this).apply { hint = "PIN shown on the PC"; inputType = InputType.TYPE_CLASS_NUMBER; setTextColor(Color.WHITE); setHintTextColor(Color.GRAY) }
        col.addView(base); col.addView(pcPin)
        col.addView(Button(this).apply { text = "Share phone screen"; isAllCaps = false; setOnClickListener { share() } })
        col.addView(Button(this).apply { text = "■ Stop"; isAllCaps = false; setOnClickListener { ScreenCast.stop(this@MirrorActivity); WifiLink.setWant(this@MirrorActivity, "") } })
        col.addView(Button(this).apply { text = "🖱 NorleTia Mouse"; isAllCaps = false; setOnClickListener { openMouse(this@MirrorActivity) } })
        col.addView(Button(this).apply { text = "🖥 DeSco desktop (shown on the PC while sharing)"; isAllCaps = false; setOnClickListener { DexActivity.open(this@MirrorActivity) } })
        col.addView(Button(this).apply { text = "🤖 AviAndo — USB cable"; isAllCaps = false; setOnClickListener { com.norletia.pro.aviando.AviAndoActivity.open(this@MirrorActivity) } })
        status = TextView(this).apply { textSize = 15f; setTextColor(Color.WHITE); setPadding(0, (12 * d).toInt(), 0, 0) }
        col.addView(status)
        setContentView(ScrollView(this).apply { addView(col) })
        // These callbacks are set here and cleared in onDestroy, so ScreenCast does not keep
        // lambdas that refer to a destroyed activity.
        ScreenCast.onStatus = { paint() }
        ScreenCast.onDenied = { toast("Wrong PIN — type the PIN the PC shows") }
    }

    override fun onResume() { super.onResume(); ui.post(tick) }
    /**
     * Removing the runnable stops the refresh while the screen is hidden, and it keeps a later
     * onResume from starting a second loop.
     */
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { ScreenCast.onStatus = null; ScreenCast.onDenied = null; super.onDestroy() }

    private fun share() {
        // Trailing slashes are stripped so the saved base has none; a base ending in ":8787/" is
        // stored ending in ":8787".
        val b = base.text.toString().trim().trimEnd('/')
        val host = android.net.Uri.parse(b).host
        // Uri.parse gives a null host when the text has no scheme, and isLan rejects a null host.
        // "https" also passes the prefix check.
        if (!b.startsWith("http") || !isLan(host)) { toast("Type the PC's Wi-Fi address, e.g. http://192.168.1.20:8787"); return }
        getSharedPreferences("nxt_mirror", Context.MODE_PRIVATE).edit().putString("lastBase", b).apply()
        // The PIN is set before request() starts the share and may be empty; a wrong one is
        // reported through onDenied.
        ScreenCast.pin = pcPin.text.toString().trim()
        ScreenCast.request(this, b)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results that ScreenCast does not claim as its own go on to the default handling.
        if (!ScreenCast.onResult(this, requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    private fun paint() {
        // The PIN is shown only while pairing is pending and not yet verified, and the text is
        // cleared otherwise.
        pin.text = if (WifiLink.pending() && !WifiLink.verified) WifiLink.otp else ""
        status.text = ScreenCast.status + (if (WifiLink.verified) "\nPaired with ${WifiLink.pcName}" else "")
    }

    private fun note(t: String) = TextView(this).apply { text = t; textSize = 14f; setTextColor(Color.LTGRAY); setPadding(0, 16, 0, 4) }
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    companion object {
        fun open(ctx: Context) {
            // Android needs FLAG_ACTIVITY_NEW_TASK when a non-Activity context starts an activity.
            ctx.startActivity(Intent(ctx, MirrorActivity::class.java).apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }

        /** NorleTia Mouse: a mouse PIN for the PC, and the touchpad. */
        fun openMouse(ctx: Context) {
            // The "mouse" request is recorded before the touchpad opens.
            WifiLink.setWant(ctx, "mouse")
            ctx.startActivity(Intent(ctx, TouchpadActivity::class.java).apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }

        /** Loopback, private, link-local or unique-local addresses only (never a host on the internet). */
        fun isLan(host: String?): Boolean {
            // Brackets are removed so a bracketed IPv6 host from a URI becomes a bare literal.
            val h = host?.trim()?.removePrefix("[")?.removeSuffix("]")?.lowercase() ?: return false
            if (h.isEmpty()) return false
            if (h == "localhost") return true
            val ip4 = h.split('.')
            if (ip4.size == 4) {
                // A non-numeric part makes isLan itself return false, because map is inline and
                // the return leaves the whole function.
                val b = ip4.map { it.toIntOrNull() ?: return false }
                if (b.any { it !in 0..255 }) return false
                // For example, first octet 172 with second octet 20 passes, while second octet 32
                // fails.
                return b[0] == 127 || b[0] == 10 || (b[0] == 172 && b[1] in 16..31) || (b[0] == 192 && b[1] == 168) ||
                    (b[0] == 169 && b[1] == 254)
            }
            // Other host names are rejected here, so getByName only receives colon-containing hex
            // text, which it parses as an IPv6 literal.
            if (':' !in h || h.any { !(it.isDigit() || it in 'a'..'f' || it == ':' || it == '.' || it == '%') }) return false
            val a = try { InetAddress.getByName(h) } catch (_: Throwable) { return false }
            val x = a.address
            // The last test matches fc00::/7 unique-local addresses: a first byte of 0xFD masked
            // with 0xFE gives 0xFC.
            return a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress || (x.size == 16 && (x[0].toInt() and 0xFE) == 0xFC)
        }
    }
}
