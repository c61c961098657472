package com.norletia.pro.privacy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog

/** Prompt for creating the incognito PIN, shown while [IncognitoPin.askSet] is true. */
@Composable
fun IncognitoPinSetDialog() {
    if (!IncognitoPin.askSet) return
    val ctx = LocalContext.current
    var a by remember { mutableStateOf("") }
    var b by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // The empty dismiss handler means a tap outside or Back cannot close this prompt. Only a
    // successful "Set" clears askSet.
    AlertDialog(
        onDismissRequest = { },
        title = { Text("Lock incognito content") },
        text = {
            Column {
                Text(
                    "Incognito bookmarks & saved pages open only with this 6-digit PIN. " +
                        "It can't be recovered.",
                    fontSize = 12.sp
                )
                OutlinedTextField(
                    value = a,
                    onValueChange = { if (it.length <= 6) a = it.filter(Char::isDigit) },
                    modifier = Modifier.testTag("incog_pin_a"),
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                OutlinedTextField(
                    value = b,
                    onValueChange = { if (it.length <= 6) b = it.filter(Char::isDigit) },
                    label = { Text("Confirm PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                err?.let { Text(it, color = androidx.compose.ui.graphics.Color.Red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton({
                // The format is checked before the match, so an invalid PIN shows "6 digits" even
                // when the two fields differ.
                if (!SafePin.isValid(a)) { err = "6 digits"; return@TextButton }
                if (a != b) { err = "PINs differ"; return@TextButton }
                if (IncognitoPin.set(ctx, a)) {
                    // The session is marked unlocked and the prompt cleared before the pending
                    // action runs, so that action sees an unlocked session.
                    IncognitoPin.unlocked = true
                    IncognitoPin.askSet = false
                    IncognitoPin.runPending()
                } else err = "Could not save"
            }) { Text("Set") }
        }
    )
}

/**
 * Inline unlock gate. Returns true when the session is already unlocked or no
 * PIN has been set; otherwise shows the PIN prompt and returns false.
 */
@Composable
fun IncognitoPinGate(onClose: () -> Unit): Boolean {
    if (IncognitoPin.unlocked) return true
    val ctx = LocalContext.current
    if (!IncognitoPin.hasPin(ctx)) return true // nothing to lock
    var p by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Incognito is locked") },
        text = {
            Column {
                OutlinedTextField(
                    value = p,
                    onValueChange = { if (it.length <= 6) p = it.filter(Char::isDigit) },
                    modifier = Modifier.testTag("incog_pin"),
                    label = { Text("Enter incognito PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                err?.let { Text(it, color = androidx.compose.ui.graphics.Color.Red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton({
                // Ok changes nothing here. The gate returns true only on a later composition where
                // unlocked or hasPin has changed.
                when (val r = IncognitoPin.check(ctx, p)) {
                    is SafePin.Check.Ok -> Unit
                    is SafePin.Check.Wrong -> { err = "Wrong PIN (${r.left} left)"; p = "" }
                    is SafePin.Check.Wait -> err = "Wait ${r.ms / 1000}s"
                }
            }) { Text("Unlock") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } }
    )
    return false
}

/**
 * Unlock prompt shown while [IncognitoPin.askUnlock] is true; once the gate
 * reports unlocked, runs the pending action.
 */
@Composable
fun IncognitoPinUnlockDialog() {
    if (!IncognitoPin.askUnlock) return
    if (IncognitoPinGate(onClose = { IncognitoPin.cancelPending() })) {
        // Keyed on Unit, this runs once each time the gate turns true, not on every recomposition.
        LaunchedEffect(Unit) {
            IncognitoPin.runPending()
        }
    }
}
