/*
 * Shows one dialog for whatever alert `HarmGuard.alert` currently holds, picking one of three
 * flows: a quarantined file, a flagged download, or a general alert. In each flow a local
 * `agreeStep` flag switches between a first dialog that defaults to going back and a second step,
 * and only that second step can run `onProceed`. Going back always passes through `back()`, which
 * clears the alert before calling `onBack`. Proceeding also clears the alert with
 * `HarmGuard.dismiss()`, but the quarantine and download flows call it after `onProceed` while the
 * general flow calls it before.
 */
package com.norletia.pro.privacy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Glass

// Clears the alert, then runs its go-back action; a failing callback is ignored.
internal fun back(a: HarmGuard.Alert) {
    // Dismissing first clears the alert even when `onBack` then throws.
    HarmGuard.dismiss()
    try {
        a.onBack()
    } catch (e: Throwable) {
    }
}

/**
 * One global alert host for HarmGuard.
 *
 * Each rule supplies its own actions in [HarmGuard.Alert]; this just renders
 * the matching dialog. Alerts that cannot proceed get ONE button (go back).
 * Everything else has a second, deliberate "proceed" path.
 */
@Composable
fun HarmAlertHost() {
    // The host recomposes on every emission; a null alert composes nothing because of the early
    // return that follows.
    val alert by HarmGuard.alert.collectAsState()
    val current = alert ?: return

    // Second-step and "I'm sure" flags.
    // Keyed by the alert instance so the flags reset for every new alert.
    var agreeStep by remember(current) { mutableStateOf(false) }
    var sure by remember(current) { mutableStateOf(false) }

    // This red marks threat titles and every button that leads toward the risky action.
    val threatRed = Color(0xFFC62828)

    // Quarantined file: ask before saving it. The default path is the safe
    // one — delete it; saving needs a second confirmation.
    if (current.quarantine && current.onProceed != null && current.canProceed) {
        // This flow needs `quarantine`, a non-null `onProceed` and `canProceed` together. A
        // quarantined alert missing any of them falls through to the download check and then to
        // the general dialog.
        if (agreeStep) {
            // Confirming runs `onProceed` before `dismiss()`, so the callback runs while the alert
            // is still set. Cancel and an outside dismiss only clear `agreeStep`, which returns to
            // the first dialog instead of closing.
            AlertDialog(
                onDismissRequest = { agreeStep = false },
                containerColor = Glass.container,
                shape = RoundedCornerShape(20.dp),
                title = {
                    Text(
                        "Save this file?",
                        color = threatRed,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                    )
                },
                text = {
                    Text(
                        "A copy will be kept in Blocked files so you can still " +
                            "reach it later. The dangerous part has been removed, but opening or running a file you didn't expect can still harm your device or compromise your data.",
                        color = Glass.ink,
                        fontSize = 14.sp,
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = { current.onProceed?.invoke(); HarmGuard.dismiss() },
                        modifier = Modifier.testTag("av_save_confirm"),
                    ) { Text("Save anyway", color = threatRed) }
                },
                dismissButton = {
                    TextButton(onClick = { agreeStep = false }) { Text("Cancel") }
                },
            )
            // Returning here keeps the first-step dialog from also being composed in this pass.
            return
        }

        // Both "Delete it" and an outside dismiss call `back()`, so leaving the dialog any way
        // other than "Save it" takes the delete path.
        AlertDialog(
            onDismissRequest = { back(current) },
            containerColor = Glass.container,
            shape = RoundedCornerShape(20.dp),
            title = {
                Text(
                    "⚠ Brightwall Security Alert",
                    color = threatRed,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
            },
            text = {
                Text(
                    current.message,
                    color = Glass.ink,
                    fontSize = 14.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { back(current) },
                    modifier = Modifier.testTag("av_delete"),
                ) { Text("Delete it") }
            },
            dismissButton = {
                TextButton(
                    onClick = { agreeStep = true },
                    modifier = Modifier.testTag("av_save"),
                ) {
                    Text("Save it", color = threatRed)
                }
            },
        )
        // Without this return the download or general dialog would also be composed for the same
        // alert.
        return
    }

    // Download flags: the first dialog defaults to Go Back; "Download anyway"
    // only leads to a second confirmation, and onProceed fires from there.
    if (current.download && current.onProceed != null) {
        // Unlike the other two flows, this one does not check `canProceed`. In the second step the
        // file name comes from the message. For example, `Blocked “setup.apk” from site` gives
        // `setup.apk”…` after `substringAfterLast`, then `setup.apk` after `substringBefore`. A
        // message with no opening quote yields "", and `ifBlank` turns that into "This file".
        if (agreeStep) {
            // Second confirmation for the download path:
            // the escalated warning -> "Download at your own risk" / "Go Back".
            AlertDialog(
                onDismissRequest = { agreeStep = false },
                containerColor = Glass.container,
                shape = RoundedCornerShape(20.dp),
                title = {
                    Text(
                        "Download at your own risk?",
                        color = threatRed,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                    )
                },
                text = {
                    // File name is the last quoted part of the message.
                    val fileName = current.message
                        .substringAfterLast("“", "")
                        .substringBefore("”")
                        .ifBlank { "This file" }
                    Text(
                        "“$fileName” may harm your device. Download it anyway?",
                        color = Glass.ink,
                        fontSize = 14.sp,
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = { current.onProceed?.invoke(); HarmGuard.dismiss() },
                        modifier = Modifier.testTag("harm_dl_agree"),
                    ) { Text("Download at your own risk", color = threatRed) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { agreeStep = false },
                        modifier = Modifier.testTag("harm_dl_cancel"),
                    ) { Text("Go Back") }
                },
            )
            // The return stops the first download dialog from being drawn under the confirmation.
            return
        }

        // The first download step shows the rule's own title and message plus the protection
        // label. Go Back and an outside dismiss both clear the alert through `back()`.
        AlertDialog(
            onDismissRequest = { back(current) },
            containerColor = Glass.container,
            shape = RoundedCornerShape(20.dp),
            title = {
                Text(
                    "⚠ ${current.title}",
                    color = threatRed,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
            },
            text = {
                Column {
                    // The protection line reads `kind.label` in muted ink under the message.
                    Text(current.message, color = Glass.ink, fontSize = 14.sp)
                    Text(
                        "Protection: ${current.kind.label}",
                        color = Glass.inkMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            },
            // Primary/confirm = Go Back.
            confirmButton = {
                TextButton(onClick = { back(current) }) {
                    Text("Go Back")
                }
            },
            // Secondary/dismiss = the first confirmation; onProceed only fires
            // after the second one.
            dismissButton = {
                TextButton(
                    onClick = { agreeStep = true },
                    modifier = Modifier.testTag("harm_dl_anyway"),
                ) {
                    // Tapping this only sets `agreeStep`; nothing is downloaded until "Download at
                    // your own risk" is pressed.
                    Text("Download anyway", color = threatRed)
                }
            },
        )
        // The return keeps the general dialog from rendering for download alerts.
        return
    }

    // The general dialog handles every remaining alert, including quarantine alerts that cannot
    // proceed. Proceeding takes two taps on the same button: the first reveals the checkbox, and
    // the second acts only once the box is ticked.
    AlertDialog(
        onDismissRequest = { back(current) },
        containerColor = Glass.container,
        shape = RoundedCornerShape(20.dp),
        title = {
            Text(
                "⚠ ${current.title}",
                color = threatRed,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
        },
        text = {
            Column {
                Text(current.message, color = Glass.ink, fontSize = 14.sp)
                Text(
                    "Protection: ${current.kind.label}",
                    color = Glass.inkMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // On the second step, ask for an explicit "I'm sure".
                if (agreeStep) {
                    // The checkbox row exists only after the first "Proceed anyway" tap. `sure` is
                    // reset only when a new alert arrives, so a tick survives recompositions of
                    // the same alert.
                    Row(
                        modifier = Modifier.padding(top = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Ticking the box changes nothing by itself; the proceed button still has
                        // to be tapped again.
                        Checkbox(checked = sure, onCheckedChange = { sure = it })
                        Text(
                            "I understand this can harm my device or steal my data, and I still want to continue.",
                            color = Glass.ink,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { back(current) }) {
                // With `canProceed` false this is the only button, so it reads "OK"; either label
                // still goes back through `back()`.
                Text(if (current.canProceed) "Go Back" else "OK")
            }
        },
        dismissButton = {
            if (current.canProceed && current.onProceed != null) {
                // The proceed button appears only when `canProceed` is true and `onProceed` is
                // set. Otherwise the dialog has just the single go-back button.
                TextButton(
                    onClick = {
                        if (!agreeStep) {
                            agreeStep = true
                        } else if (sure) {
                            // The callback is read into a local before `dismiss()` and invoked
                            // after it. Here `onProceed` therefore runs with the alert already
                            // cleared, the reverse order of the quarantine and download
                            // confirmations.
                            val cb = current.onProceed
                            HarmGuard.dismiss()
                            // If the box is not ticked on the second tap, the click does nothing
                            // and the dialog stays open.
                            cb?.invoke()
                        }
                    },
                ) {
                    Text(
                        "Proceed anyway",
                        color = threatRed,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
    )
}
