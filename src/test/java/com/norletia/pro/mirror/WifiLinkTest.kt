/*
 * Runs WifiLink's local pairing server on its real ports. setWant makes a four-digit PIN, and the
 * PC side calls /nxt/hello and /nxt/req. It then sends the PIN to /nxt/otp for a token, which
 * opens a tunnel spliced to the phone's loopback port. Other tests cover the lockout after five
 * wrong PINs, expiry, ASCII digits in an Arabic-digit locale, and the LAN host check. Each test
 * ends with setWant(ctx, "") because WifiLink state is global.
 */
package com.norletia.pro.mirror

import android.app.Application
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiLinkTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Retries up to 50 times, 100 ms apart (about 5 s), while the server may still be starting.
     * Returns the first reply that parses, or else throws the last error.
     */
    private fun get(path: String): JSONObject {
        var last: Throwable? = null
        repeat(50) {
            try {
                val c = URL("http://127.0.0.1:${WifiLink.PORT}$path").openConnection() as HttpURLConnection
                return JSONObject(c.inputStream.bufferedReader().readText())
            } catch (t: Throwable) { last = t; Thread.sleep(100) }
        }
        throw AssertionError(last)
    }

    @Test
    fun pinFromMirrorPairsThePcAndOpensTheTunnel() {
        WifiLink.setWant(ctx, "mirror")
        val pin = WifiLink.otp
        assertTrue(pin.matches(Regex("\\d{4}")) && WifiLink.pending())
        assertEquals("mirror", get("/nxt/hello").getString("want"))
        assertTrue(get("/nxt/req").getBoolean("ok"))
        // Chooses a code that can never equal the real PIN.
        val bad = if (pin == "0000") "1111" else "0000"
        assertEquals("Wrong PIN. Check the PIN on your phone.", get("/nxt/otp?code=$bad").getString("err"))
        val ok = get("/nxt/otp?code=$pin&name=Desk")
        assertTrue(ok.getBoolean("ok"))
        assertTrue(WifiLink.verified)
        assertEquals("Desk", WifiLink.pcName)
        // the PC's tunnel is spliced to the phone's loopback port
        val tunnel = Socket("127.0.0.1", WifiLink.TUNNEL)
        // The token is sent as one "NXT <token>" line. The sleep gives the phone time to set up
        // the splice before the local side connects.
        tunnel.getOutputStream().write("NXT ${ok.getString("token")}\n".toByteArray())
        Thread.sleep(300)
        val local = Socket("127.0.0.1", WifiLink.LOCAL)
        local.getOutputStream().apply { write("ping".toByteArray()); flush() }
        val buf = ByteArray(4)
        tunnel.soTimeout = 5000
        var n = 0
        // A read may return fewer bytes than asked, so this loops until all four have arrived.
        while (n < 4) n += tunnel.getInputStream().read(buf, n, 4 - n)
        assertEquals("ping", String(buf))
        local.close(); tunnel.close()
        WifiLink.setWant(ctx, "")
    }

    @Test
    fun fiveWrongPinsBurnTheCodeAndAnExpiredCodeIsRefused() {
        WifiLink.setWant(ctx, "")
        WifiLink.setWant(ctx, "mouse")
        val bad = if (WifiLink.otp == "0000") "1111" else "0000"
        // Each of five wrong tries gets ok false; the sixth gets the lockout message, and no PIN
        // is pending after that.
        repeat(5) { assertFalse(get("/nxt/otp?code=$bad").getBoolean("ok")) }
        assertTrue(get("/nxt/otp?code=$bad").getString("err").startsWith("Too many wrong PINs"))
        assertFalse(WifiLink.pending())
        WifiLink.newPin("mirror")
        // Setting expires one millisecond in the past makes the fresh PIN stale without waiting.
        WifiLink.expires = System.currentTimeMillis() - 1
        assertTrue(get("/nxt/otp?code=${WifiLink.otp}").getString("err").startsWith("No PIN on the phone"))
        assertFalse(get("/nxt/req").getBoolean("ok"))
        WifiLink.setWant(ctx, "")
    }

    /** The PC types the PIN in ASCII digits, so the phone's PIN must be ASCII digits in any locale. */
    @Test
    fun pinIsAsciiDigitsInAnArabicLocale() {
        val old = java.util.Locale.getDefault()
        try {
            // The u-nu-arab extension makes the default locale use Arabic-Indic digits, so a PIN
            // formatted with that locale would not be 0-9.
            java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG-u-nu-arab"))
            WifiLink.newPin("mirror")
            assertTrue(WifiLink.otp, WifiLink.otp.matches(Regex("[0-9]{4}")))
        } finally {
            java.util.Locale.setDefault(old)
            WifiLink.setWant(ctx, "")
        }
    }

    @Test
    fun onlyLanHostsMayReceiveTheScreen() {
        // Covers the private IPv4 blocks, loopback by address and by name, and the IPv6 fe80
        // link-local and fd unique-local prefixes.
        for (h in listOf("192.168.1.5", "10.0.0.2", "172.20.1.1", "127.0.0.1", "localhost", "fe80::1", "fd12::3")) assertTrue(h, MirrorActivity.isLan(h))
        for (h in listOf("8.8.8.8", "172.32.0.1", "example.com", "2001:4860::8888", "", null)) assertFalse("$h", MirrorActivity.isLan(h))
    }
}
