/*
 * Turns USB or Wi-Fi mirroring state into a button label and two texts. It remembers the last
 * chosen way in preferences. A press of the big button becomes a start or stop call on AviAndo for
 * USB, or on ScreenCast and WifiLink for Wi-Fi. MirrorEasyActivity initializes AviAndo, then wires
 * a Compose screen to these functions: the saved way as the initial choice, saveWay on change and
 * start on press.
 */
package com.norletia.pro.mirroreasy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norletia.pro.aviando.AviAndo
import com.norletia.pro.mirror.MirrorActivity
import com.norletia.pro.mirror.ScreenCast
import com.norletia.pro.mirror.WifiLink
import com.norletia.pro.mirror.WifiOtpActivity

/** Mirror Easy: the one-button way to show the phone on the PC, over USB (AviAndo) or Wi-Fi (WifiLink + ScreenCast). */
object MirrorEasy {
    enum class Way { USB, WIFI }

    /** What the screen shows: [live] lights the button green. */
    data class State(val live: Boolean, val startLabel: String, val title: String, val detail: String)

    fun state(way: Way, running: Boolean, pcStatus: String, sessionActive: Boolean, pcName: String): State {
        /**
         * A blank name falls back to "the PC" in every text.
         */
        val pc = pcName.ifBlank { "the PC" }
        return when (way) {
            Way.USB -> {
                // Only the exact status "running" counts as live. The branch order matters: with
                // pcStatus "ended" and sessionActive true, the result is "Connecting over USB…",
                // not "Stopped".
                val live = pcStatus == "running"
                when {
                    live -> State(true, "Stop", "Live on $pc", "Your phone is showing on $pc over the USB cable.")
                    sessionActive -> State(false, "Stop", "Connecting over USB…", "Keep NxT PrO PC open on the PC and the cable plugged in.")
                    pcStatus == "ended" -> State(false, "Start USB", "Stopped", "The PC session has ended.")
                    else -> State(false, "Start USB", "Off", "Connect the phone to the PC with a USB data cable, then tap Start.")
                }
            }
            // Wi-Fi looks only at running; pcStatus and sessionActive are ignored.
            Way.WIFI -> if (running) State(true, "Stop", "Live on $pc", "The phone screen is streaming over Wi-Fi.")
            else State(false, "Start Wi-Fi", "Off", "Phone and PC on the same Wi-Fi. Tap Start, then type the PIN on the PC.")
        }
    }

    fun open(ctx: Context) {
        // Starting an activity from a non-activity context needs NEW_TASK.
        ctx.startActivity(Intent(ctx, MirrorEasyActivity::class.java).apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    /**
     * Any stored value other than "WIFI", including none, gives USB.
     */
    internal fun lastWay(ctx: Context): Way =
        if (ctx.getSharedPreferences("mirror_easy", Context.MODE_PRIVATE).getString("way", "USB") == "WIFI") Way.WIFI else Way.USB

    internal fun saveWay(ctx: Context, w: Way) {
        // Stores the enum name, which is the string lastWay compares.
        ctx.getSharedPreferences("mirror_easy", Context.MODE_PRIVATE).edit().putString("way", w.name).apply()
    }

    /** The big button: starts the chosen way, or stops it while it runs. */
    internal fun start(act: Activity, way: Way) {
        when (way) {
            // The stop condition matches the cases where state() labels the button "Stop". A
            // non-blank string returned by requestConnect is shown as a toast.
            Way.USB -> if (AviAndo.sessionActive || AviAndo.pcStatus == "running") AviAndo.requestDisconnect(act)
            else AviAndo.requestConnect(act).let { if (it.isNotBlank()) Toast.makeText(act, it, Toast.LENGTH_LONG).show() }
            // Stopping clears the wanted mode. Starting sets it to "mirror" before the pairing
            // screen opens and shows the PIN.
            Way.WIFI -> if (ScreenCast.running) { ScreenCast.stop(act); WifiLink.setWant(act, "") }
            else {
                WifiLink.setWant(act, "mirror")
                act.startActivity(Intent(act, WifiOtpActivity::class.java))
            }
        }
    }
}

/** Hosts [MirrorEasyScreen]. */
class MirrorEasyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AviAndo.init(this)
        setContent {
            MirrorEasyScreen(
                initial = MirrorEasy.lastWay(this),
                onWay = { MirrorEasy.saveWay(this, it) },
                onStart = { MirrorEasy.start(this, it) },
                onAdvanced = { MirrorActivity.open(this) },
                onClose = { finish() },
            )
        }
    }
}
