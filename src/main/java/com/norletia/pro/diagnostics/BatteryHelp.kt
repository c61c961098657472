/*
 * Decides whether to show a one-time battery-optimisation dialog and opens the matching system
 * settings pages. maybeAsk combines the stored flag and the PowerManager exemption through
 * shouldAsk, then claims the "battery" startup slot from PermissionGate before recording the flag
 * and calling show. show builds its message from guideText and releases the slot when the dialog
 * is dismissed or cannot be built. The settings openers swallow failures, and the optimisation
 * list falls back to the app details page.
 */
package com.norletia.pro.diagnostics

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.norletia.pro.privacy.PermissionGate
import com.norletia.pro.settings.Prefs360

/**
 * Explains why Android may stop NxT PrO in the background and how to exempt it from battery
 * optimisation. Samsung devices get extra steps for their own sleeping-apps lists.
 *
 * Asked once: the flag is kept in [Prefs360], and [PermissionGate] keeps it from clashing with
 * another startup prompt.
 */
object BatteryHelp {

    const val EXPLAINER =
        "Android can stop NxT PrO when it has been in the background for a while " +
        "(for example during a long YouTube session with the screen off, or overnight). " +
        "Your tabs come back, but playback stops.\n\n" +
        "To keep it running, set NxT PrO's battery use to \"Unrestricted\" / \"Not optimised\"."

    val SAMSUNG_STEPS = listOf(
        "Settings → Apps → NxT PrO → Battery → Unrestricted",
        "Settings → Battery → Background usage limits → Never sleeping apps → + → NxT PrO",
        "Make sure NxT PrO is NOT in \"Sleeping apps\" or \"Deep sleeping apps\"",
        "Optional: Recents → NxT PrO icon → \"Keep open\" (lock)"
    )

    /**
     * Matched case-insensitively, so "Samsung" and "SAMSUNG" both count; a null manufacturer
     * becomes "" and gives false.
     */
    fun isSamsung(manufacturer: String = Build.MANUFACTURER ?: ""): Boolean =
        manufacturer.equals("samsung", ignoreCase = true)

    /**
     * Ask only when (alreadyAsked, exempt) is (false, false); either being true gives false.
     */
    fun shouldAsk(alreadyAsked: Boolean, exempt: Boolean): Boolean = !alreadyAsked && !exempt

    /**
     * A failure from the power service counts as not exempt, so the prompt can still appear.
     */
    fun isExempt(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(false)

    fun guideText(samsung: Boolean): String =
        buildString {
            append(EXPLAINER)
            // Only Samsung devices get the extra steps, each on its own "• " line after a blank
            // line.
            if (samsung) {
                append("\n\nSamsung (One UI):\n")
                append(SAMSUNG_STEPS.joinToString("\n") { "• $it" })
            }
        }

    fun maybeAsk(act: Activity) {
        runCatching {
            if (!shouldAsk(Prefs360.get(act, "battery_explainer_shown"), isExempt(act))) return
            // If another startup prompt holds the gate, the flag stays unset, so the dialog can be
            // offered on a later start.
            if (!PermissionGate.claimStartup("battery")) return
            // Written before show, so a dialog that is dismissed or fails to appear is not offered
            // again.
            Prefs360.set(act, "battery_explainer_shown", true)
            show(act)
        }
    }

    fun show(act: Activity) {
        runCatching {
            val samsung = isSamsung()
            val b = AlertDialog.Builder(act)
                .setTitle("Keep NxT PrO running")
                .setMessage(guideText(samsung))
                .setPositiveButton("Open battery settings") { _, _ -> openOptimisationList(act) }
                .setNegativeButton("Not now", null)
            if (samsung) b.setNeutralButton("App battery page") { _, _ -> openAppDetails(act) }
            // Releases the slot claimed in maybeAsk once the dialog closes by any button or by
            // back.
            b.setOnDismissListener { PermissionGate.end("battery") }
            b.show()
        }.onFailure { PermissionGate.end("battery") }
    }

    /** Opens the battery optimisation list; falls back to the app's details page. */
    fun openOptimisationList(ctx: Context) {
        runCatching {
            // NEW_TASK lets a non-Activity context start the settings screen.
            ctx.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { openAppDetails(ctx) }
    }

    fun openAppDetails(ctx: Context) {
        runCatching {
            // Last fallback: a failure here is dropped with no further attempt.
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
