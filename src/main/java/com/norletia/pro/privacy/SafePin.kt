package com.norletia.pro.privacy

import android.content.Context
import com.norletia.pro.ai.SecureKeyField
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The Safe Mode PIN: PBKDF2-HMAC-SHA256 with a per-PIN random salt, stored
 * in its own SecureKeyField (`safe_pin_v2`), with a 5-try/30 s lockout and
 * a 6-digit numeric contract.
 *
 * There is deliberately NO reset, recovery or disable path here: losing the
 * PIN means clearing the app's data, as [FORGOT] explains.
 */
object SafePin {
    /** Exact digit count of a valid PIN. */
    const val LEN = 6
    /** PBKDF2 iteration count used for new records. */
    const val ITER = 120_000
    const val MAX_TRIES = 5
    const val COOLDOWN_MS = 30_000L

    const val FORGOT =
        "Forgot the PIN? It can't be recovered or reset here — only clearing " +
            "NorleTia' data (Android Settings › Apps › NorleTia › Storage › Clear " +
            "data) removes it, together with all browser data."

    sealed class Check {
        object Ok : Check(); data class Wrong(val left: Int) : Check(); data class Wait(val ms: Long) : Check()
    }

    private object Store : SecureKeyField("safe_pin_v2")
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()

    /**
     * These counters are in-memory and process-wide: every caller shares them, and they start at
     * zero again after a process restart.
     */
    private var fails = 0
    private var lastFail = 0L

    fun isValid(pin: String): Boolean = pin.length == LEN && pin.all { it in '0'..'9' }

    fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    fun pbkdf2(pin: String, salt: ByteArray, iter: Int = ITER): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iter, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally { spec.clearPassword() }
    }

    /**
     * The format is "pbkdf2$iter$salt$hash" in Base64. It stores the count so matches re-derives
     * with the record's own iterations.
     */
    fun record(pin: String, salt: ByteArray = newSalt(), iter: Int = ITER): String =
        "pbkdf2\$$iter\$${b64e.encodeToString(salt)}\$${b64e.encodeToString(pbkdf2(pin, salt, iter))}"

    /**
     * A malformed record (bad Base64, non-numeric count) throws, which is caught here as a
     * non-match.
     */
    fun matches(pin: String, record: String): Boolean = try {
        val p = record.split('$')
        if (p.size != 4 || p[0] != "pbkdf2") false else {
            val salt = b64d.decode(p[2])
            MessageDigest.isEqual(pbkdf2(pin, salt, p[1].toInt()), b64d.decode(p[3]))
        }
    } catch (t: Throwable) { false }

    /**
     * With 5 fails, the last at 0 and now at 12,000, this gives 18,000 ms; from 30,000 on it gives
     * 0. Below MAX_TRIES there is never a lock.
     */
    fun lockedFor(fails: Int, lastFailAt: Long, now: Long): Long =
        if (fails >= MAX_TRIES) (COOLDOWN_MS - (now - lastFailAt)).coerceAtLeast(0L) else 0L

    fun hasPin(ctx: Context): Boolean = Store.load(ctx).isNotBlank()

    /** Hash + store a NEW 6-digit PIN. False on invalid input or a failed save
     * (caller must not proceed as if armed). */
    fun set(ctx: Context, pin: String): Boolean =
        isValid(pin) && Store.save(ctx, record(pin))

    /** Removes the stored PIN. */
    fun clear(ctx: Context): Boolean { fails = 0; return Store.save(ctx, "") }

    /** Stores a PIN the legacy verifier accepted in the current scheme (when it is a valid 6-digit PIN). */
    fun upgradeLegacy(ctx: Context, pin: String): Boolean = !hasPin(ctx) && set(ctx, pin)

    /**
     * Verify a PIN. If `legacy` (pin, salt) is provided and no v2 record
     * exists yet, a correct legacy PIN is accepted and, if it is a valid
     * 6-digit PIN, stored in the v2 scheme. So an existing user keeps working
     * with their original PIN with no forced reset.
     */
    fun check(
        ctx: Context,
        pin: String,
        legacy: Pair<String, String>? = null,
        now: Long = System.currentTimeMillis(),
    ): Check {
        // The lock is tested before any PBKDF2 work, so a locked attempt neither hashes nor counts
        // as a fail.
        val locked = lockedFor(fails, lastFail, now)
        if (locked > 0) return Check.Wait(locked)
        val stored = Store.load(ctx)
        val ok = when {
            // Once a v2 record exists, the legacy pair is ignored.
            stored.isNotBlank() -> matches(pin, stored)
            legacy != null && legacy.first.isNotBlank() -> {
                val okLegacy = SafeModePin.verify(pin, legacy.second, legacy.first)
                if (okLegacy && isValid(pin)) set(ctx, pin) // one-time v2 upgrade
                okLegacy
            }
            else -> false
        }
        // fails resets only on success, so after a cooldown one more wrong PIN returns Wait for
        // the full 30 s.
        if (ok) { fails = 0; return Check.Ok }
        fails++; lastFail = now
        return if (fails >= MAX_TRIES) Check.Wait(COOLDOWN_MS) else Check.Wrong(MAX_TRIES - fails)
    }
}
