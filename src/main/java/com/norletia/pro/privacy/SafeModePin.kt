/*
 * Makes and checks salted PIN hashes: generateSalt gives a random Base64 salt, hashPin digests the
 * salt bytes then the PIN's UTF-8 bytes with SHA-256, and verify recomputes that with the stored
 * salt and compares.
 */
package com.norletia.pro.privacy

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** PIN helpers for the Safe mode lock. The PIN is stored as SHA-256(salt || pin) with a random salt. */
object SafeModePin {

    private const val SALT_BYTES = 16

    fun generateSalt(): String {
        val salt = ByteArray(SALT_BYTES)
        SecureRandom().nextBytes(salt)
        return Base64.encodeToString(salt, Base64.NO_WRAP)
    }

    fun hashPin(pin: String, saltB64: String): String {
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        md.update(pin.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
    }

    fun verify(pin: String, saltB64: String, expectedHash: String): Boolean {
        // A blank salt or stored hash always fails, whatever the PIN.
        if (saltB64.isBlank() || expectedHash.isBlank()) return false
        val a = hashPin(pin, saltB64).toByteArray(Charsets.UTF_8)
        val b = expectedHash.toByteArray(Charsets.UTF_8)
        // isEqual's running time does not depend on where the bytes first differ.
        return MessageDigest.isEqual(a, b)
    }

    /** 4..8 digit numeric PIN. */
    fun isValidFormat(pin: String): Boolean = pin.length in 4..8 && pin.all { it.isDigit() }
}
