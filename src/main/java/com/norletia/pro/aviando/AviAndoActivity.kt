/*
 * Builds a code-only View screen that starts and stops the USB cable session handled by AviAndo,
 * toggles automatic USB-debugging shutoff and opens the settings pages needed for first-time
 * setup. onCreate builds the layout, registers the onChange and onClosedByPc callbacks and
 * pre-arms when no session exists. onResume registers the callbacks again, and onDestroy clears
 * them and disarms when the activity is finishing without a session. paint reads AviAndo's state
 * on every call and derives the status text, button enablement and setup hint from it.
 */
package com.norletia.pro.aviando

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** AviAndo on the phone — guided USB-cable mode. Tapping ON requests a connection;
 *  if USB debugging is still off, a first-time guide is shown. */
class AviAndoActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var steps: TextView
    private lateinit var connect: Button
    private lateinit var disconnect: Button
    private lateinit var devBtn: Button

    /**
     * Density is read on each access; dp values are multiplied by it, so 18 at a density of 2.0
     * gives 36 pixels of padding.
     */
    private val px get() = resources.displayMetrics.density

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before every other AviAndo use here, including reading autoOff for the checkbox.
        AviAndo.init(this)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0b0f1e"))
            setPadding((18 * px).toInt(), (28 * px).toInt(), (18 * px).toInt(), (18 * px).toInt())
        }
        col.addView(TextView(this).apply {
            text = "🤖 AviAndo"
            textSize = 28f
            setTextColor(Color.CYAN)
        })
        col.addView(note(
            "Your phone's full Android on the PC / laptop — over a USB data cable " +
            "(real-time). Use every app on the PC screen with mouse + keyboard, sound on the PC. " +
            "It runs on a separate PC-only display, so your phone stays normal: calls and phone " +
            "apps work as usual."
        ))

        status = TextView(this).apply {
            textSize = 17f; setTextColor(Color.WHITE); setPadding(0, (14 * px).toInt(), 0, (10 * px).toInt())
        }
        col.addView(status)

        connect = Button(this).apply {
            text = "🔌 AviAndo ON (USB cable)"; isAllCaps = false; textSize = 20f
            setOnClickListener { go() }
        }
        disconnect = Button(this).apply {
            text = "■ Stop AviAndo (the PC window closes too)"; isAllCaps = false; textSize = 17f
            // This handler neither finishes the activity nor calls paint; any visible change has
            // to arrive through the callbacks or onResume.
            setOnClickListener { AviAndo.requestDisconnect(this@AviAndoActivity); toast("Stopping AviAndo — the PC window will close too…") }
        }
        col.addView(connect); col.addView(disconnect)

        col.addView(CheckBox(this).apply {
            text = "Turn USB debugging OFF automatically when the session ends"
            // The initial state is read once; each toggle writes straight back to AviAndo.autoOff.
            setTextColor(Color.LTGRAY); isChecked = AviAndo.autoOff
            setOnCheckedChangeListener { _, c -> AviAndo.autoOff = c }
        })

        steps = TextView(this).apply { textSize = 15f; setTextColor(Color.parseColor("#FFD54F")); setPadding(0, (12 * px).toInt(), 0, (6 * px).toInt()) }
        col.addView(steps)

        devBtn = Button(this).apply { text = "⚙️ Open Developer options"; isAllCaps = false; setOnClickListener { openDev() } }
        col.addView(devBtn)
        col.addView(Button(this).apply {
            text = "ℹ️ Open About phone (tap Build number 7 times)"; isAllCaps = false
            setOnClickListener { tryStart(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) }
        })

        col.addView(note(
            "How: 1) Connect the phone to the PC with a USB data cable  " +
            "2) Tap \"AviAndo ON\" here  3) On the PC, tap the AviAndo tile on the NxT PrO " +
            "PC home — the phone appears full screen right away, in real time.\n\n" +
            "The first time only, turn on USB debugging and tap \"Allow\" for the PC (an " +
            "Android rule) — after that NxT PrO turns it on/off by itself.\n\n" +
            "Honest note: apps run on the phone's CPU/RAM; the PC gives the big screen, mouse, " +
            "keyboard and sound. Sound goes to the PC on Android 11+."
        ))

        setContentView(ScrollView(this).apply { addView(col) })

        // Each callback is a single property, so whichever activity set it last receives events;
        // onResume sets them again for that reason.
        AviAndo.onChange = { paint() }
        AviAndo.onClosedByPc = { closedFromPc() }
        // No session yet: pre-arm AviAndo so the PC can connect.
        if (!AviAndo.sessionActive) AviAndo.prearm(this)
        paint()
    }

    override fun onResume() {
        super.onResume(); AviAndo.onChange = { paint() }; AviAndo.onClosedByPc = { closedFromPc() }
        // If the PC ended the session while paused, reflect it now.
        if (AviAndo.closedByPc && !AviAndo.sessionActive) closedFromPc() else paint()
    }
    override fun onDestroy() {
        // Both callbacks are cleared so AviAndo stops reaching this activity's views after
        // destruction.
        if (AviAndo.onChange != null) AviAndo.onChange = null
        AviAndo.onClosedByPc = null
        // Leaving without an active session: disarm AviAndo again.
        if (isFinishing && !AviAndo.sessionActive) AviAndo.disarm(this)
        super.onDestroy()
    }

    /** The PC closed the session — show what happened and return to the phone screen. */
    private fun closedFromPc() {
        // Guards against showing the toast and finishing twice when both onResume and the callback
        // report the close.
        if (isFinishing) return
        toast("AviAndo was stopped from the PC ✅")
        finish()
    }

    private fun go() {
        // A blank message means there is nothing to tell the user.
        val msg = AviAndo.requestConnect(this)
        if (msg.isNotBlank()) toast(msg)
        // The guide depends only on whether debugging is on after the request, not on the returned
        // message.
        if (!AviAndo.adbOn(this)) firstTimeGuide()
        paint()
    }

    private fun firstTimeGuide() {
        android.app.AlertDialog.Builder(this)
            .setTitle("First time only")
            .setMessage(
                "1) Settings › About phone › tap Build number 7 times\n" +
                "2) Developer options › USB debugging ON\n" +
                "3) Connect the cable → on the phone \"Allow USB debugging\" → Always allow ✓ → Allow\n\n" +
                "After that just tap Yes — NxT PrO turns USB debugging on/off by itself."
            )
            .setPositiveButton("Open Developer options") { _, _ -> openDev() }
            .setNegativeButton("Pore", null).show()
    }

    private fun paint() {
        // Callbacks can arrive while the activity is finishing, when updating its views is
        // pointless.
        if (isFinishing) return
        val linked = AviAndo.usbConnected(this)
        val debug = AviAndo.adbOn(this)
        val can = AviAndo.canToggleAdb(this)
        // The first status line combines what the PC reports with the two local checks for cable
        // and debugging.
        val s3 = AviAndoProtocol.statusText3(AviAndo.pcStatus, AviAndo.pcName, AviAndo.sessionActive, linked, debug)
        status.text = s3 +
            "\n🔌 USB: ${if (linked) "connected" else "nei"} · " +
            "🐞 USB debugging: ${if (debug) "ON" else "OFF"}${if (can) " (auto)" else ""}" +
            (if (AviAndo.lastNote.isNotBlank()) "\n${AviAndo.lastNote}" else "")

        // A "running" PC status also enables Stop; with sessionActive false and pcStatus
        // "running", Connect and Stop are both enabled.
        val sessionOn = AviAndo.sessionActive || AviAndo.pcStatus == "running"
        connect.isEnabled = !AviAndo.sessionActive
        disconnect.isEnabled = sessionOn

        // With debugging off but canToggleAdb true, no first-time steps are shown and the
        // developer-options button is hidden.
        val needFirstTime = !debug && !can
        // The first-time steps take precedence over the cable hint; otherwise the text is cleared.
        steps.text = when {
            needFirstTime ->
                "First time only:\n1) Settings › About phone › tap Build number 7 times\n" +
                "2) Developer options › USB debugging ON\n" +
                "3) Connect the cable → \"Allow USB debugging\" → Always allow ✓\n" +
                "Then NxT PrO PC grants permission once — after that everything is automatic."
            !linked && AviAndo.sessionActive -> "Connect a USB cable (Type-C / Micro-B data cable) to the PC. If the phone asks for a USB mode, choose \"File transfer\"."
            else -> ""
        }
        devBtn.visibility = if (needFirstTime) View.VISIBLE else View.GONE
    }

    /**
     * Falls back to About phone when starting the developer-settings intent fails.
     */
    private fun openDev() { if (!tryStart(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))) tryStart(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) }
    /**
     * Any Throwable counts as failure, so callers only ever see false.
     */
    private fun tryStart(i: Intent): Boolean = try { startActivity(i); true } catch (_: Throwable) { false }
    private fun note(t: String): TextView = TextView(this).apply { text = t; textSize = 14f; setTextColor(Color.LTGRAY); setPadding(0, (8 * px).toInt(), 0, 0) }
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    companion object {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so it
        // is added only in that case.
        fun open(ctx: Context) { ctx.startActivity(Intent(ctx, AviAndoActivity::class.java).apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) }
    }
}
