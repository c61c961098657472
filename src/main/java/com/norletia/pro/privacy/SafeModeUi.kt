/*
 * Drives the Safe mode dialog. SafeModeUi holds the current step in Compose state, and
 * SafeModeDialog reads that step, shows the matching form, and returns early when the step is
 * null. On confirm, the dialog asks SafeModeUi.confirm for a Decision. It then shows an Error,
 * applies a Done's Change through SafePin and the view model, or verifies the typed PIN off the
 * main thread for NeedsLegacyCheck. Every PIN check goes through SafePin, whose failure counter
 * and lockout are shared across calls, so each wrong try on any step counts towards the wait
 * message. A legacy verifier is loaded when the dialog opens and dropped once a PIN is stored in
 * the current scheme.
 */
package com.norletia.pro.privacy

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.closeAllIncognito
import com.norletia.pro.browser.closeAllOnion
import com.norletia.pro.browser.legacySafePin
import com.norletia.pro.browser.setSafeModeEnabled
import com.norletia.pro.ui.overlay.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope

/**
 * UI state and validation logic of the Safe-mode screen. This logic decides
 * whether turning Safe mode off needs the PIN.
 */
object SafeModeUi {

    /**
     * Summary of what Safe mode enforces while it is on, across all tab kinds.
     */
    const val WHAT =
        "Blocks adult sites (≈980,000-domain list + family DNS check), forces " +
            "SafeSearch on Google, Bing, DuckDuckGo, Yahoo, Brave and Yandex, " +
            "turns on YouTube Restricted Mode and hides adult Live TV channels " +
            "— in every tab, incognito and VPN included."

    /**
     * Wording for confirming that Safe mode is being turned off.
     */
    const val CONFIRM_OFF =
        "Turn Safe mode off? Adult sites, Incognito and Tor tabs become " +
            "available again."

    /**
     * CREATE turns Safe mode on, PANEL is the settings view with the switch, UNLOCK_OFF confirms
     * turning it off, and CHANGE sets, replaces or removes the PIN.
     */
    enum class Step { CREATE, PANEL, UNLOCK_OFF, CHANGE }

    /**
     * Null means the dialog is hidden; because this is snapshot state, assigning it from anywhere
     * recomposes SafeModeDialog with the new step.
     */
    var step: Step? by mutableStateOf(null)

    fun open(s: Step) { step = s }
    fun close() { step = null }

    /** Message for a check result (null for Ok). */
    fun message(c: SafePin.Check): String? = when (c) {
        is SafePin.Check.Ok -> null
        is SafePin.Check.Wait -> "Too many tries — wait ${(c.ms + 999) / 1000} s"
        is SafePin.Check.Wrong ->
            "Wrong PIN — ${c.left} ${if (c.left == 1) "try" else "tries"} left"
    }

    /**
     * Inline error for the create/change form (null = no error shown).
     * Empty + empty = untouched, no error yet.
     */
    fun createError(pin: String, confirm: String): String? =
        if (pin.isEmpty() && confirm.isEmpty()) null
        else newPinError(pin, confirm)

    /** Validation for a new PIN + its confirmation. */
    fun newPinError(pin: String, confirm: String): String? = when {
        // Checked before the match, so "12345" typed twice reports the length rule rather than
        // agreeing.
        !SafePin.isValid(pin) -> "The PIN must be exactly ${SafePin.LEN} digits"
        // Reached only with a valid first PIN, so "123456" against "123457" lands here.
        pin != confirm -> "The two PINs don't match"
        else -> null
    }

    /** Whether turning Safe mode off needs the PIN (a PIN exists). */
    fun offNeedsPin(hasPin: Boolean): Boolean = hasPin

    /** What the dialog applies after a confirm. */
    data class Change(
        val setPin: String? = null,
        val clearPin: Boolean = false,
        val goTo: Step? = null,
        val enable: Boolean = false,
        val disable: Boolean = false,
        val clearLegacy: Boolean = false,
    )

    /**
     * Result of confirm: the dialog shows an Error's reason, applies a Done's Change, or, for
     * NeedsLegacyCheck, verifies the typed PIN asynchronously against the legacy verifier.
     */
    sealed class Decision {
        data class Error(val reason: String) : Decision()
        data class Done(val change: Change) : Decision()
        /** No current PIN is stored but one was typed: it is checked against the legacy verifier. */
        object NeedsLegacyCheck : Decision()
    }

    /** An error text is shown as it is. */
    fun message(reason: String): String = reason

    /**
     * The confirm button of [step] with the three PIN fields: CREATE (a = new, b = confirm),
     * UNLOCK_OFF (a = PIN), CHANGE (a = current, b = new, c = confirm; a blank new PIN removes it).
     */
    fun confirm(step: Step, a: String, b: String, c: String, ctx: Context): Decision = when (step) {
        // Two empty fields pass createError, and ifEmpty turns the empty PIN into null, so Safe
        // mode is enabled with no PIN; "123456" typed twice gives setPin = "123456" and enable.
        Step.CREATE -> createError(a, b)?.let { Decision.Error(it) }
            ?: Decision.Done(Change(setPin = a.ifEmpty { null }, enable = true))
        // The panel's confirm button only closes the dialog; the switch and the change button do
        // the work on this step.
        Step.PANEL -> Decision.Done(Change())
        Step.UNLOCK_OFF -> when {
            // With a stored PIN, SafePin.check decides: Ok maps to a null message, so the elvis
            // yields disable, while a first miss becomes Error("Wrong PIN — 4 tries left") and a
            // fifth becomes "Too many tries — wait 30 s".
            offNeedsPin(SafePin.hasPin(ctx)) -> message(SafePin.check(ctx, a))?.let { Decision.Error(it) }
                ?: Decision.Done(Change(disable = true))
            // No current PIN but something typed: it can only be checked against the legacy
            // verifier, which this function is not given, so the dialog performs that check.
            a.isNotEmpty() -> Decision.NeedsLegacyCheck
            else -> Decision.Done(Change(disable = true))
        }
        Step.CHANGE -> {
            // Without a stored current PIN the first field is not verified, so wrong stays null
            // and the new-PIN rules alone decide.
            val wrong = if (SafePin.hasPin(ctx)) message(SafePin.check(ctx, a)) else null
            when {
                wrong != null -> Decision.Error(wrong)
                // Both new fields blank removes the PIN and also drops the legacy verifier.
                b.isEmpty() && c.isEmpty() -> Decision.Done(Change(clearPin = true, goTo = Step.PANEL, clearLegacy = true))
                else -> newPinError(b, c)?.let { Decision.Error(it) }
                    ?: Decision.Done(Change(setPin = b, goTo = Step.PANEL, clearLegacy = true))
            }
        }
    }
}

/** Danger accent, used for error text. */
private val Danger = Color(0xFFC62828)

/**
 * Keeps only digits and at most six of them, so pasting "12-34 5678" yields "123456"; the field
 * masks its text and asks for a numeric password keyboard.
 */
@Composable
private fun PinField(value: String, label: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(6)) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).testTag(tag),
        label = { Text(label) }, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}

/**
 * Safe mode dialog. The content follows [SafeModeUi.step]: turning Safe mode on
 * with an optional PIN, a settings panel with an on/off switch, confirming
 * turning it off (asking for the PIN if needed), or changing the PIN.
 */
@Composable
fun SafeModeDialog(vm: BrowserViewModel, safeModeOn: Boolean) {
    // Returning before any remember call means all the state below leaves composition when the
    // step becomes null, so reopening starts with empty fields and reloads the legacy verifier.
    val step = SafeModeUi.step ?: return
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so a verify still pending then
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // PIN field values; which field means what depends on the step.
    var pinA by remember(step) { mutableStateOf("") }
    // Keyed on step, like pinA, so moving from PANEL to CHANGE or UNLOCK_OFF clears all three
    // fields and any error.
    var pinB by remember(step) { mutableStateOf("") }
    var pinC by remember(step) { mutableStateOf("") }
    var error by remember(step) { mutableStateOf<String?>(null) }
    // Legacy PIN verifier, loaded once when the dialog opens.
    val legacy = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Until this finishes, legacy.value is null and the dialog behaves as if no legacy verifier
    // exists.
    LaunchedEffect(Unit) { legacy.value = vm.legacySafePin() }

    // Checks the PIN off the main thread; runs [ok] on success, shows the error otherwise.
    fun verify(pin: String, ok: () -> Unit) {
        scope.launch {
            // PBKDF2 in SafePin.check is slow, so it runs on the Default dispatcher; the result is
            // then handled back on the scope's dispatcher, where Compose state is written.
            val r = withContext(Dispatchers.Default) {
                // Passing the legacy pair lets check accept an old PIN when no current record
                // exists and, for a valid six-digit PIN, store it in the current scheme.
                SafePin.check(context, pin, legacy.value)
            }
            val msg = SafeModeUi.message(r)
            // ok runs only for Ok; Wrong and Wait become the error line shown below the fields.
            if (msg == null) ok() else error = msg
        }
    }

    // Title and confirm label are chosen per step; the confirm action itself is chosen in onClick
    // below.
    val (title, confirmLabel) = when (step) {
        SafeModeUi.Step.CREATE -> "Turn on Safe mode" to "Turn on"
        SafeModeUi.Step.PANEL -> "Safe mode" to "Done"
        SafeModeUi.Step.UNLOCK_OFF -> "Turn Safe mode off?" to "Turn off"
        SafeModeUi.Step.CHANGE -> "Safe mode PIN" to "Save PIN"
    }
    AlertDialog(
        onDismissRequest = SafeModeUi::close,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                when (step) {
                    SafeModeUi.Step.CREATE -> {
                        Text(
                            "Blocks adult sites (≈980,000-domain list + family DNS check), forces SafeSearch on Google, Bing, DuckDuckGo, Yahoo, Brave and Yandex, turns on YouTube Restricted Mode and hides adult Live TV channels — in every tab, incognito and VPN included.",
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Optional: set a 6-digit PIN so Safe mode can't be turned off without it. Leave empty for no PIN.",
                            color = Color.Gray, fontSize = 11.sp)
                        PinField(pinA, "New 6-digit PIN", "safe_pin_new") { pinA = it }
                        PinField(pinB, "Confirm PIN", "safe_pin_confirm") { pinB = it }
                    }
                    SafeModeUi.Step.PANEL -> {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(if (safeModeOn) "On — protected" else "Off", fontWeight = FontWeight.Medium)
                            // Switching on enables Safe mode at once and closes incognito and
                            // onion tabs; switching off only moves to UNLOCK_OFF, so turning it
                            // off still goes through the PIN check.
                            Switch(
                                checked = safeModeOn,
                                modifier = Modifier.testTag("safe_switch"),
                                onCheckedChange = { next ->
                                    if (next) {
                                        vm.setSafeModeEnabled(true)
                                        vm.closeAllIncognito()
                                        vm.closeAllOnion()
                                    } else {
                                        SafeModeUi.step = SafeModeUi.Step.UNLOCK_OFF
                                    }
                                },
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Blocks adult sites (≈980,000-domain list + family DNS check), forces SafeSearch on Google, Bing, DuckDuckGo, Yahoo, Brave and Yandex, turns on YouTube Restricted Mode and hides adult Live TV channels — in every tab, incognito and VPN included.",
                            fontSize = 12.sp,
                        )
                        // The label reflects only a PIN stored in the current scheme, not the
                        // legacy verifier.
                        TextButton(
                            onClick = { SafeModeUi.step = SafeModeUi.Step.CHANGE },
                            modifier = Modifier.testTag("safe_change"),
                        ) { Text(if (SafePin.hasPin(context)) "Change PIN" else "Add a PIN") }
                    }
                    SafeModeUi.Step.UNLOCK_OFF -> {
                        Text(
                            "Turn Safe mode off? Adult sites, Incognito and Tor tabs become available again.",
                            fontSize = 13.sp,
                        )
                        // The field is shown when either a current PIN or a legacy verifier
                        // exists, since both paths read pinA.
                        if (SafeModeUi.offNeedsPin(SafePin.hasPin(context) || legacy.value != null)) {
                            PinField(pinA, "PIN", "safe_pin") { pinA = it }
                        }
                    }
                    SafeModeUi.Step.CHANGE -> {
                        // Without a stored or legacy PIN this field is not shown, and pinA stays "".
                        if (SafePin.hasPin(context) || legacy.value != null) PinField(pinA, "Current PIN", "safe_pin_old") { pinA = it }
                        PinField(pinB, "New 6-digit PIN", "safe_pin_new") { pinB = it }
                        PinField(pinC, "Confirm new PIN", "safe_pin_confirm") { pinC = it }
                    }
                }
                // Set by a confirm Error or by verify after a failed asynchronous check, and
                // cleared at the start of each confirm click.
                error?.let { Text(it, modifier = Modifier.padding(top = 4.dp), color = Danger, fontSize = 12.sp) }
                // Shown only when a current-scheme PIN is stored, and never on CREATE, where no
                // PIN exists yet.
                if (step != SafeModeUi.Step.CREATE && SafePin.hasPin(context)) {
                    Text(
                        "Forgot the PIN? It can't be recovered or reset here — only clearing NorleTia' data (Android Settings › Apps › NorleTia › Storage › Clear data) removes it, together with all browser data.",
                        modifier = Modifier.padding(top = 6.dp), color = Color.Gray, fontSize = 10.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("safe_ok"),
                onClick = {
                    error = null
                    val legacyOnly = legacy.value != null && !SafePin.hasPin(context) &&
                        (step == SafeModeUi.Step.UNLOCK_OFF || step == SafeModeUi.Step.CHANGE)
                    when (val act = if (legacyOnly) SafeModeUi.Decision.NeedsLegacyCheck
                        else SafeModeUi.confirm(step, pinA, pinB, pinC, context)) {
                        is SafeModeUi.Decision.Error -> error = SafeModeUi.message(act.reason)
                        is SafeModeUi.Decision.Done -> {
                            val c = act.change
                            // Only the first matching branch runs, in the order setPin, clearPin,
                            // goTo.
                            when {
                                c.setPin != null -> SafePin.set(context, c.setPin)
                                c.clearPin -> SafePin.clear(context)
                                c.goTo != null -> SafeModeUi.step = c.goTo
                            }
                            // disable comes only from UNLOCK_OFF and enable only from CREATE, so
                            // at most one of the two is set.
                            if (c.disable) vm.setSafeModeEnabled(false)
                            // Turning Safe mode on also closes incognito and onion tabs, as the
                            // panel switch does.
                            if (c.enable) {
                                vm.setSafeModeEnabled(true)
                                vm.closeAllIncognito()
                                vm.closeAllOnion()
                            }
                            // Set only by CHANGE; after this, later clicks no longer take the
                            // legacy-only path, because legacy.value is null.
                            if (c.clearLegacy) {
                                scope.launch(Dispatchers.IO) { TrustedPin.firstRun(context) }
                                legacy.value = null
                            }
                            // Every Done ends by closing the dialog.
                            SafeModeUi.close()
                        }
                        SafeModeUi.Decision.NeedsLegacyCheck -> {
                            // The entered PIN is checked against the legacy verifier first. Only
                            // on success is it stored in the current format and Safe mode turned
                            // off. On the CHANGE step the new PIN is stored (or the PIN removed)
                            // instead.
                            if (step == SafeModeUi.Step.CHANGE) {
                                // Both fields blank means the PIN is removed; otherwise the new
                                // pair is validated before the slow check, so "123456" against
                                // "123457" fails at once without using up a try.
                                val bad = if (pinB.isEmpty() && pinC.isEmpty()) null else SafeModeUi.newPinError(pinB, pinC)
                                if (bad != null) {
                                    error = bad
                                } else {
                                    verify(pinA) {
                                        // pinB can be empty here only when pinC is empty too,
                                        // since the check above rejects a half-filled pair.
                                        if (pinB.isEmpty()) SafePin.clear(context) else SafePin.set(context, pinB)
                                        legacy.value = null
                                        scope.launch(Dispatchers.IO) { TrustedPin.firstRun(context) }
                                        SafeModeUi.close()
                                    }
                                }
                            } else verify(pinA) {
                                // upgradeLegacy writes only when no current record exists, so once
                                // check has already stored the PIN, this call changes nothing.
                                SafePin.upgradeLegacy(context, pinA)
                                // Safe mode is turned off only inside the success callback, after
                                // the legacy PIN has been accepted.
                                vm.setSafeModeEnabled(false)
                                TrustedPin.firstRun(context)
                                vm.closeAllIncognito()
                                vm.closeAllOnion()
                                SafeModeUi.close()
                            }
                        }
                    }
                },
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = { SafeModeUi.close() }) { Text("Cancel") }
        },
    )
}
