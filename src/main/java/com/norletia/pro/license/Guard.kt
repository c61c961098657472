/*
 * Runs a one-time set of environment checks and publishes the results through three volatile
 * properties. check hashes the app's signing certificates and compares them with a decoded pin
 * list. It compares the installer package name with a decoded expected name, then probes for a
 * debuggable build, an attached debugger, hooking frameworks and root, collecting each hit as a
 * flag string. Every probe catches Throwable and treats a failure as "not detected". Once done is
 * set, later calls return at once, so callers read results from the first completed check.
 */
package com.norletia.pro.license

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale

object Guard {
    /**
     * These three constants are encoded and are only usable after LicenseCipher.decode.
     */
    private const val MAPS_MARKER = "280d335c2d"
    private const val MAPS_MARKER_ALT = "290a371526224870203813"
    private const val EXPECTED_INSTALLER = "2d1037162d3f016e203e07460e537a79611721"

    /**
     * Set only at the end of check, after risk has been assigned.
     */
    @Volatile
    private var done = false

    @Volatile
    var fromPlay = false
        private set

    @Volatile
    var risk = ""
        private set

    /**
     * Starts true, so before check runs it reads as passing.
     */
    @Volatile
    var certOk = true
        private set

    @Suppress("DEPRECATION")
    fun certSha256(ctx: Context): List<String> =
        try {
            val pm = ctx.packageManager
            val signatures: Array<Signature> =
                (if (Build.VERSION.SDK_INT >= 28) {
                    val info = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                    // With several signers the current signers are used; otherwise the rotation
                    // history is used. A null signingInfo or a null array becomes empty.
                    when {
                        info == null -> emptyArray<Signature>()
                        info.hasMultipleSigners() -> info.apkContentsSigners
                        else -> info.signingCertificateHistory
                    }
                } else {
                    pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
                }) ?: emptyArray()
            // Each certificate becomes 64 lowercase hex characters, the same form that pins
            // normalises to.
            signatures.map { sha256Hex(it.toByteArray()) }
        } catch (e: Throwable) {
            // On any failure the list is empty, so it matches a pin only when there are no pins at
            // all.
            emptyList()
        }

    /**
     * Entries are trimmed, lowercased and stripped of colons, and only those 64 characters long
     * are kept. For example, "AB:CD" becomes "abcd", whose length is 4, so it is dropped.
     */
    fun pins(): List<String> =
        LicenseCipher.decode(
            "7f4f635a7f3252292d335b504055272f3a4b7360167b5b5b3d3b3c3a035f5a4e762903755e176d066206637066385c45141a405335052f351f220e52787c3262"
        )
            .split(',')
            .map { it.trim().lowercase(Locale.ROOT).replace(":", "") }
            .filter { it.length == 64 }

    @Suppress("DEPRECATION")
    fun installer(ctx: Context): String =
        try {
            // API 30 and later use getInstallSourceInfo, and older versions use the deprecated
            // call. A null name or an exception yields "".
            if (Build.VERSION.SDK_INT >= 30) {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName ?: ""
            } else {
                ctx.packageManager.getInstallerPackageName(ctx.packageName) ?: ""
            }
        } catch (e: Throwable) {
            ""
        }

    fun check(ctx: Context) {
        if (done) return
        val flags = mutableListOf<String>()
        val certs = certSha256(ctx)
        val pins = pins()
        // No pins configured counts as a match.
        val match = pins.isEmpty() || certs.any { it in pins }
        fromPlay = installer(ctx) == LicenseCipher.decode(EXPECTED_INSTALLER)
        // installer is queried a second time here, and an empty name is recorded as "unknown".
        if (!fromPlay) flags += "installer:${installer(ctx).ifEmpty { "unknown" }}"
        // An install from the expected installer passes even when the certificate differs, though
        // "cert-mismatch" is still flagged.
        certOk = match || fromPlay
        if (!match) flags += "cert-mismatch"
        // The infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0.
        if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) flags += "debuggable"
        val debugger =
            try {
                Debug.isDebuggerConnected()
            } catch (e: Throwable) {
                false
            }
        if (debugger) flags += "debugger"
        if (frida()) flags += "frida"
        if (xposed()) flags += "xposed"
        if (rooted()) flags += "root"
        // Flags keep a fixed order. For example, a sideloaded debuggable build with an unknown
        // installer and a foreign certificate gives "installer:unknown,cert-mismatch,debuggable".
        risk = flags.joinToString(",")
        done = true
        if (risk.isNotEmpty()) {
            // A throwing Log call is ignored, so check still finishes with done already true.
            try {
                Log.w("NxtGuard", risk)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * If /proc/self/maps cannot be read, the exception returns false without any socket attempt.
     */
    private fun frida(): Boolean =
        try {
            val hooked =
                File("/proc/self/maps").bufferedReader().use { reader ->
                    reader.lineSequence().any {
                        it.contains(LicenseCipher.decode(MAPS_MARKER)) ||
                            it.contains(LicenseCipher.decode(MAPS_MARKER_ALT))
                    }
                }
            // Nothing in the maps: a successful local connect also counts.
            if (!hooked) {
                // The connect has a 120 ms timeout. A refusal or timeout throws into the catch
                // below, giving false.
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", 27042), 120) }
            }
            true
        } catch (e: Throwable) {
            false
        }

    /**
     * The three stages short-circuit in order: class lookup, stack frames, then maps. A maps read
     * failure turns the whole result false.
     */
    private fun xposed(): Boolean =
        try {
            listOf("de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS", "org.lsposed.lspd.core.Main")
                .any {
                    try {
                        // Passing false avoids running the class's static initialisers. The inner
                        // catch makes a missing class count as absent.
                        Class.forName(it, false, ClassLoader.getSystemClassLoader())
                        true
                    } catch (e: Throwable) {
                        false
                    }
                } ||
                Throwable().stackTrace.any {
                    it.className.contains("xposed", ignoreCase = true) ||
                        it.className.contains("substrate", ignoreCase = true)
                } ||
                File("/proc/self/maps").bufferedReader().use { reader ->
                    reader.lineSequence().any {
                        it.contains("XposedBridge") ||
                            it.contains("liblspd") ||
                            it.contains("libsubstrate") ||
                            it.contains("libriru")
                    }
                }
        } catch (e: Throwable) {
            false
        }

    /**
     * A null Build.TAGS makes the second test false rather than throwing.
     */
    private fun rooted(): Boolean =
        try {
            listOf(
                "/system/xbin/su",
                "/system/bin/su",
                "/sbin/su",
                "/system/app/Superuser.apk",
                "/data/adb/magisk",
                "/data/local/xbin/su"
            ).any { File(it).exists() } ||
                Build.TAGS?.contains("test-keys") == true
        } catch (e: Throwable) {
            false
        }
}

/**
 * Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1 becomes "ff".
 * The 32-byte digest yields 64 characters.
 */
fun sha256Hex(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it.toInt() and 0xff) }
