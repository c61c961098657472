package com.norletia.pro.browser

import android.content.Context
import android.util.Base64
import com.norletia.pro.data.model.BrowserTab
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted on-disk copy of the open incognito tabs (and Tor tabs when the user keeps them), so a
 * killed or crashed process can bring them back. A normal exit (the app swiped away) wipes it.
 * The key lives in the Android keystore; where that is missing, in a no-backup key file.
 */
object IncognitoVault {
    private const val FILE = "incognito.vault"
    private const val KEY_ALIAS = "norletia_incognito_vault"
    private val lock = Any()

    private fun file(ctx: Context) = File(ctx.noBackupFilesDir, FILE)

    private fun key(ctx: Context): SecretKey {
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val gen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            gen.init(
                android.security.keystore.KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return gen.generateKey()
        } catch (_: Throwable) {
            val f = File(ctx.noBackupFilesDir, "$FILE.key")
            val raw = if (f.length() == 32L) f.readBytes() else ByteArray(32).also { SecureRandom().nextBytes(it); f.writeBytes(it) }
            return SecretKeySpec(raw, "AES")
        }
    }

    /** Saves the incognito tabs of [tabs] (plus Tor tabs when [restoreTor]); none left removes the vault. */
    fun save(ctx: Context, tabs: List<BrowserTab>, restoreTor: Boolean, activeId: String?) = synchronized(lock) {
        val keep = tabs.filter { (it.isIncognito || (restoreTor && it.isTor)) && it.url.isNotBlank() }
        if (keep.isEmpty()) { file(ctx).delete(); return@synchronized }
        val arr = JSONArray()
        keep.forEach { t ->
            arr.put(JSONObject().put("id", t.id).put("title", t.title).put("url", t.url)
                .put("incognito", t.isIncognito).put("tor", t.isTor).put("createdAt", t.createdAt))
        }
        val plain = JSONObject().put("active", activeId.orEmpty()).put("tabs", arr).toString().toByteArray()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(ctx))
        val out = c.iv + c.doFinal(plain)
        val tmp = File(file(ctx).path + ".tmp")
        tmp.writeText(Base64.encodeToString(out, Base64.NO_WRAP))
        tmp.renameTo(file(ctx))
    }

    /** The tabs of the last vault, or none when there is no vault or it can't be read. */
    fun load(ctx: Context): List<BrowserTab> = synchronized(lock) {
        val f = file(ctx)
        if (!f.exists()) return@synchronized emptyList()
        try {
            val raw = Base64.decode(f.readText(), Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(ctx), GCMParameterSpec(128, raw, 0, 12))
            val o = JSONObject(String(c.doFinal(raw, 12, raw.size - 12)))
            val arr = o.optJSONArray("tabs") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                val t = arr.optJSONObject(i) ?: return@mapNotNull null
                val url = t.optString("url")
                if (!TabPersistence.validUrl(url)) return@mapNotNull null
                BrowserTab(
                    id = t.optString("id").ifBlank { java.util.UUID.randomUUID().toString() },
                    title = t.optString("title").ifBlank { url },
                    url = url,
                    isIncognito = t.optBoolean("incognito", true),
                    isTor = t.optBoolean("tor", false),
                    createdAt = t.optLong("createdAt", System.currentTimeMillis()),
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** The user left the app on purpose: the private session ends, so nothing is kept. */
    fun onNormalExit(ctx: Context) = synchronized(lock) {
        file(ctx).delete()
        IncognitoSession.clear()
    }
}
