/*
 * Shows the pairing PIN while WifiLink waits for the PC. Once WifiLink reports the pairing
 * verified, it starts ScreenCast toward a loopback URL on WifiLink.LOCAL. A one-second main-looper
 * tick re-reads WifiLink and ScreenCast state, and onNewIntent repaints at once. The
 * capture-consent result comes back through onActivityResult, where ScreenCast.onResult gets the
 * first look.
 */
package com.norletia.pro.mirror

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Wi-Fi pairing screen: the PIN for the PC while it waits; once the PC typed it, the phone screen is shared
 *  through the paired tunnel (loopback [WifiLink.LOCAL]). */
class WifiOtpActivity : Activity() {
    private lateinit var pin: TextView
    private lateinit var status: TextView
    /**
     * Per-instance guard: a recreated activity starts again with false.
     */
    private var asked = false
    private val ui = Handler(Looper.getMainLooper())
    private val tick = object : Runnable { override fun run() { paint(); ui.postDelayed(this, 1000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#0b0f1e")); setPadding(40, 80, 40, 40)
        }
        col.addView(TextView(this).apply { text = "Type this PIN on the PC"; textSize = 18f; setTextColor(Color.LTGRAY) })
        pin = TextView(this).apply { textSize = 56f; setTextColor(Color.parseColor("#78AAFF")); letterSpacing = 0.3f }
        status = TextView(this).apply { textSize = 15f; setTextColor(Color.WHITE); setPadding(0, 24, 0, 24) }
        col.addView(pin); col.addView(status)
        // Stop ends the cast, clears the wanted mode with an empty string and closes the screen.
        col.addView(Button(this).apply { text = "■ Stop"; isAllCaps = false; setOnClickListener { ScreenCast.stop(this@WifiOtpActivity); WifiLink.setWant(this@WifiOtpActivity, ""); finish() } })
        setContentView(col)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); paint() }
    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }

    private fun paint() {
        // The PIN is shown only while one is pending and not yet verified; after pairing it is
        // blanked.
        val waiting = WifiLink.pending() && !WifiLink.verified
        pin.text = if (waiting) WifiLink.otp else ""
        status.text = when {
            WifiLink.verified -> "Paired with ${WifiLink.pcName}\n${ScreenCast.status}"
            waiting -> "Waiting for the PC… (the PIN is valid for 15 minutes)"
            else -> "No PIN — go back and tap Start again."
        }
        // paired: share the screen once, through the tunnel the PC opened
        if (WifiLink.verified && !asked && !ScreenCast.running) {
            // Set before the request, so a throw or a refused consent isn't retried on every tick.
            asked = true
            ScreenCast.pin = WifiLink.otp
            // Exceptions from the request are swallowed; because asked is already true, nothing
            // retries until the activity is recreated.
            try { ScreenCast.request(this, "http://127.0.0.1:${WifiLink.LOCAL}") } catch (_: Throwable) {}
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that ScreenCast doesn't claim go to the default handling.
        if (!ScreenCast.onResult(this, requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }
}
