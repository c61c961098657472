package com.norletia.pro.privacy

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.ai.SecureKeyField
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog

/**
 * PIN-gated incognito. Wrong PINs are rate-limited (5 attempts, then a 30 s cooldown).
 * [unlocked] lives in process memory, so killing the process re-locks it.
 *
 * Flow: tapping "Incognito" calls [needPin]. No PIN set yet → the set-PIN dialog pops. PIN set
 * but locked → the unlock dialog pops. If the user cancels, [cancelPending] drops the stored
 * action.
 */
object IncognitoPin {
    private object Store : SecureKeyField("incog_pin_v1")

    /** True once the vault has been unlocked this session. Backed by Compose state
     *  so `needPin` readers inside `@Composable` functions recompose and see updates. */
    var unlocked by mutableStateOf(false)

    // Rate-limit wrong attempts. Count + lastFail read by SafePin.lockedFor on every check.
    // Plain fields (not Compose-tracked): they're read/written only inside check().
    private var fails = 0
    private var lastFail = 0L

    /** Drives the dialog when the user taps Incognito but no PIN exists yet — set one now. */
    var askSet by mutableStateOf(false)
    /** Drives the dialog when a PIN exists but the vault is locked — enter it. */
    var askUnlock by mutableStateOf(false)
    /** The action to run once the PIN flow succeeds. Cleared on success AND on cancel, so a
     *  stale action can never fire later. */
    private var pending: (() -> Unit)? = null

    fun hasPin(c: Context) = Store.load(c).isNotBlank()

    /** Set (first time) or change (replacing the old) the PIN. Stores the record built by
     *  [SafePin.record], never the raw PIN. */
    fun set(c: Context, pin: String): Boolean {
        // An invalid PIN returns false without touching any stored record.
        if (!SafePin.isValid(pin)) return false
        return Store.save(c, SafePin.record(pin))
    }

    /** Verify a PIN against the stored record (rate-limited). On [SafePin.Check.Ok]
     *  the vault unlocks. */
    fun check(c: Context, pin: String): SafePin.Check {
        val now = System.currentTimeMillis()
        // A cooldown returns before the stored record is read, so attempts during it are never
        // compared and never add to the failure count.
        SafePin.lockedFor(fails, lastFail, now).let { if (it > 0) return SafePin.Check.Wait(it) }
        return if (SafePin.matches(pin, Store.load(c))) {
            // A correct PIN clears the count, so the next wrong one reports 4 tries left again.
            fails = 0; unlocked = true; SafePin.Check.Ok
        } else {
            fails++; lastFail = now
            // Wrong PINs one to four give Wrong(4) down to Wrong(1); the fifth reports the full
            // 30000 ms wait.
            if (fails >= 5) SafePin.Check.Wait(30000L)
            else SafePin.Check.Wrong(5 - fails)
        }
    }

    fun lock() { unlocked = false }

    /**
     * Call when the user taps Incognito. If the vault is already unlocked, returns true.
     * Otherwise pops the set/unlock dialog, STORES [then] to run on success, and returns false.
     */
    fun needPin(c: Context, then: () -> Unit): Boolean {
        if (unlocked) return true
        // A second tap while locked replaces the earlier action, so only the latest one runs.
        pending = then
        if (hasPin(c)) askUnlock = true else askSet = true
        return false
    }

    /** The PIN dialogs call this on success to run the deferred action. */
    fun runPending() {
        // The action is cleared before it runs, so a repeated call cannot fire it twice;
        // runCatching keeps its exception out of the dialog.
        val p = pending; pending = null; askUnlock = false
        if (p != null) runCatching { p() }
    }

    /** Cancelling the unlock flow: clears the stored action and closes the dialog. */
    fun cancelPending() { pending = null; askUnlock = false }

    /** Close the set-PIN dialog and drop the stored action. */
    fun dismissSet() { askSet = false; pending = null }
}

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
