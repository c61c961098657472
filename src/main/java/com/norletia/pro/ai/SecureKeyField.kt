/*
 * Keeps one secret string per field name in private SharedPreferences, encrypted with an AES-256
 * GCM key held in the Android Keystore and created on first use. save trims the input, encrypts it
 * and stores the IV and ciphertext as one Base64 string; load reverses this. Both methods share
 * the volatile cache, so after the first load or any successful save, load returns the in-memory
 * value without reading storage. Failures never throw: load yields "" and save yields false.
 */
package com.norletia.pro.ai

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

open class SecureKeyField(private val field: String) {
    private val alias = "norletia_grok_key_v1"
    private val prefs = "norletia_secure"

    @Volatile private var cache: String? = null

    /**
     * The entry under the fixed alias is reused whenever present, so every instance shares one key
     * whatever its field; a key is generated only when none exists.
     */
    private fun secretKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val e = ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry
        if (e != null) return e.secretKey
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build()
        )
        return kg.generateKey()
    }

    /** Load (and memoize) the decrypted key. The result is cached after the first read,
     *  so callers can call this freely. */
    fun load(ctx: Context): String {
        // An empty result is cached as well, so a read that failed or found nothing is not
        // repeated until save sets a new value.
        cache?.let { return it }
        val v = try {
            val s = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(field, null)
            if (s.isNullOrBlank()) "" else {
                // The stored layout is a 12-byte IV, then the ciphertext, then a 16-byte tag; a
                // 10-byte UTF-8 key gives 12 + 10 + 16 = 38 bytes.
                val raw = Base64.decode(s, Base64.NO_WRAP)
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, raw, 0, 12))
                // doFinal checks the tag and throws on any mismatch, which the catch turns into
                // "".
                String(c.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
            }
        } catch (_: Throwable) { "" }
        cache = v
        return v
    }

    /** Encrypt + persist. Blank key deletes the entry. */
    fun save(ctx: Context, key: String): Boolean = try {
        val trimmed = key.trim()
        val p = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // Whitespace-only input also lands here, and the cache is set to "" so a later load agrees
        // with the removed entry.
        if (trimmed.isEmpty()) {
            p.edit().remove(field).apply()
            cache = ""
            true
        } else {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied, so the cipher picks one, and it is read back through c.iv for
            // storage.
            c.init(Cipher.ENCRYPT_MODE, secretKey())
            val ct = c.doFinal(trimmed.toByteArray(Charsets.UTF_8))
            // apply() writes asynchronously, so true comes back before the value reaches disk.
            p.edit().putString(field, Base64.encodeToString(c.iv + ct, Base64.NO_WRAP)).apply()
            cache = trimmed
            true
        }
    } catch (_: Throwable) { false }
}
