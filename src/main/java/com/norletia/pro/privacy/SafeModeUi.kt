package com.norletia.pro.privacy

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI state and validation logic of the Safe-mode screen. This logic decides
 * whether turning Safe mode off needs the PIN.
 */
object SafeModeUi {

    const val WHAT =
        "Blocks adult sites (≈980,000-domain list + family DNS check), forces " +
            "SafeSearch on Google, Bing, DuckDuckGo, Yahoo, Brave and Yandex, " +
            "turns on YouTube Restricted Mode and hides adult Live TV channels " +
            "— in every tab, incognito and VPN included."

    const val CONFIRM_OFF =
        "Turn Safe mode off? Adult sites, Incognito and Tor tabs become " +
            "available again."

    /**
     * PANEL and UNLOCK_OFF are only values here; which one needs the PIN is decided by
     * offNeedsPin.
     */
    enum class Step { CREATE, PANEL, UNLOCK_OFF, CHANGE }

    /**
     * Null means no Safe-mode step is open. Because this is Compose state, changing it recomposes
     * every screen that reads it.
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
        // Validity is checked first, so a short or non-digit PIN reports the length rule even when
        // the two entries also differ.
        !SafePin.isValid(pin) -> "The PIN must be exactly ${SafePin.LEN} digits"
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
        Step.CREATE -> createError(a, b)?.let { Decision.Error(it) }
            ?: Decision.Done(Change(setPin = a.ifEmpty { null }, enable = true))
        Step.PANEL -> Decision.Done(Change())
        Step.UNLOCK_OFF -> when {
            offNeedsPin(SafePin.hasPin(ctx)) -> message(SafePin.check(ctx, a))?.let { Decision.Error(it) }
                ?: Decision.Done(Change(disable = true))
            a.isNotEmpty() -> Decision.NeedsLegacyCheck
            else -> Decision.Done(Change(disable = true))
        }
        Step.CHANGE -> {
            val wrong = if (SafePin.hasPin(ctx)) message(SafePin.check(ctx, a)) else null
            when {
                wrong != null -> Decision.Error(wrong)
                b.isEmpty() && c.isEmpty() -> Decision.Done(Change(clearPin = true, goTo = Step.PANEL, clearLegacy = true))
                else -> newPinError(b, c)?.let { Decision.Error(it) }
                    ?: Decision.Done(Change(setPin = b, goTo = Step.PANEL, clearLegacy = true))
            }
        }
    }
}
