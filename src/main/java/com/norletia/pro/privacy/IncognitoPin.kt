package com.norletia.pro.privacy

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.ai.SecureKeyField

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
