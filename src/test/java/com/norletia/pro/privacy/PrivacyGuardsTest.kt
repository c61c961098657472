package com.norletia.pro.privacy

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openSafeModePanel
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyGuardsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test gets its own view model on the
     * application context.
     */
    private val vm = BrowserViewModel(ctx)

    /**
     * Runs as each instance is built. install returns early once the provider exists, so it is
     * added only once per JVM.
     */
    init { TestKeyStore.install() }

    /**
     * Runs main-looper tasks that fall due within the next 50 ms of virtual time, including short
     * delays.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    private fun texts() = windowSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    /**
     * Taps the first clickable node that has an exact text match, then idles. Throws if there is
     * none.
     */
    private fun tap(text: String) {
        windowSemanticsNodes().first { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }
    /**
     * Sets the text of the editable field with this tag. If there is none, it fails with the texts
     * on screen, to help diagnosis.
     */
    private fun type(tag: String, v: String) {
        (windowSemanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag && SemanticsActions.SetText in it.config }
            ?: error(texts().toString()))
            .config[SemanticsActions.SetText].action!!(AnnotatedString(v))
        idle()
    }
    /** Waits for the PIN check that runs off the main thread. */
    private fun settle(done: () -> Boolean) { repeat(200) { if (!done()) { Thread.sleep(20); idle() } } }

    @Test
    fun harmfulDownloadRaisesTheAlertAndSafeModeIsLockedByItsPin() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            HarmAlertHost()
            // Safe mode is collected from the view model's state, so the dialog recomposes when it
            // changes.
            SafeModeDialog(vm, vm.state.collectAsState().value.safeMode)
            IncognitoPinSetDialog()
        }
        // A file from a host on the bundled harm list: the alert, then its second step.
        HarmGuard.load(ctx)
        var saved = false
        val v = HarmGuard.judgeDownload("https://malware.testing.google.test/setup.apk", "setup.apk", null, 0)
        // The !! fails the test if downloadAlert returns null for this verdict. The callback only
        // records that the save would run.
        HarmGuard.show(HarmGuard.downloadAlert(v, "setup.apk", "https://malware.testing.google.test/setup.apk") { saved = true }!!)
        idle()
        assertTrue(texts().toString(), "⚠ Potential Security Risk" in texts())
        // The first tap opens the second step without saving.
        tap("Download anyway")
        // The second tap confirms and runs the save callback.
        tap("Download at your own risk")
        assertTrue(saved)
        // Confirming also clears the alert.
        assertNull(HarmGuard.alert.value)

        // Safe mode follows its stored setting (off here): the panel turns it on, a PIN is added, then it turns off only with that PIN.
        settle { !vm.state.value.safeMode }
        // The panel is opened again before each step.
        vm.openSafeModePanel(); idle()
        tap("Turn on")
        vm.openSafeModePanel(); idle()
        tap("Add a PIN")
        type("safe_pin_new", "123456"); type("safe_pin_confirm", "123456")
        tap("Save PIN")
        assertTrue(SafePin.hasPin(ctx))
        vm.openSafeModePanel(); idle()
        // The switch is tapped by its tag, since it has no text to match. With a PIN set, turning
        // off asks for it.
        windowSemanticsNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "safe_switch" }.config[SemanticsActions.OnClick].action!!()
        idle()
        type("safe_pin", "000000"); tap("Turn off")
        // After one wrong PIN, safe mode stays on and 4 tries are reported as left.
        assertTrue(texts().toString(), "Wrong PIN — 4 tries left" in texts())
        type("safe_pin", "123456"); tap("Turn off")
        // The right PIN is checked off the main thread, so the test waits for safe mode to turn
        // off.
        settle { !vm.state.value.safeMode }
        assertFalse(vm.state.value.safeMode)
        // Off, the same entry turns it on again.
        vm.openSafeModePanel(); idle()
        tap("Turn on")
        // Turning on needs no PIN and takes effect at once, leaving no pending step.
        assertTrue(vm.state.value.safeMode)
        assertNull(SafeModeUi.step)

        // Tapping Incognito with no PIN yet asks for one; the tab opens once it is set.
        var opened = 0
        // With no PIN set, needPin returns false and the open callback has not run yet; the
        // set-PIN dialog is expected next.
        assertFalse(IncognitoPin.needPin(ctx) { opened++ })
        idle()
        // Fills every editable field in the window with the same PIN, so the new and confirm
        // entries match.
        windowSemanticsNodes().filter { SemanticsActions.SetText in it.config }.forEach {
            it.config[SemanticsActions.SetText].action!!(AnnotatedString("246810"))
        }
        idle(); tap("Set")
        // Saving the PIN runs the pending open callback exactly once.
        assertEquals(1, opened)
        assertTrue(IncognitoPin.unlocked && IncognitoPin.hasPin(ctx))
        // Locked again, a wrong PIN counts down the tries and the right one unlocks.
        IncognitoPin.lock()
        // IncognitoPin reports SafePin's Check results: after a fresh lock, the first miss leaves
        // 4 tries.
        assertEquals(SafePin.Check.Wrong(4), IncognitoPin.check(ctx, "111111"))
        assertEquals(SafePin.Check.Ok, IncognitoPin.check(ctx, "246810"))
    }

    @Test
    fun blockedSiteProceedsOnlyAfterTheImSureStep() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { HarmAlertHost() }
        var proceeded = false
        // The alert is built directly, with an onProceed that only records the call.
        HarmGuard.show(HarmGuard.Alert("Dangerous site blocked", "evil.example is listed for malware.",
            "https://evil.example/", HarmGuard.Kind.MALWARE, onProceed = { proceeded = true }))
        idle()
        // The first tap only opens the "I'm sure" step.
        tap("Proceed anyway")
        // One tap must not proceed.
        assertFalse(proceeded)
        assertTrue(texts().toString(), "I understand this can harm my device or steal my data, and I still want to continue." in texts())
        // Dismisses the shared alert so it is not left for later tests.
        HarmGuard.dismiss(); idle()
    }

    @Test
    fun guardRules() {
        // One permission prompt at a time: the startup batch holds the slot until it ends.
        PermissionGate.resetForTest()
        assertTrue(PermissionGate.claimStartup("location"))
        // While location holds the startup slot, neither another startup claim nor a normal begin
        // succeeds.
        assertFalse(PermissionGate.claimStartup("battery") || PermissionGate.begin("battery"))
        PermissionGate.end("location")
        // After end with the same name, the slot is free again.
        assertTrue(PermissionGate.begin("battery"))
        // Safe mode: adult words block a site; searches are rewritten to their safe variant.
        assertTrue(SafeGuard.blocks("https://free-porn.example/"))
        // safe=active is appended to the existing query, after q=cats.
        assertEquals("https://www.google.com/search?q=cats&safe=active", SafeGuard.safeSearch("https://www.google.com/search?q=cats"))
    }
}

/**
 * The device's "AndroidKeyStore" for the test JVM, which has none: secret keys generated through it
 * are kept in memory under their alias (SecureKeyField keeps the PINs under such a key).
 */
internal object TestKeyStore {
    /**
     * Shared by Store and Gen: a key that Gen creates can be read through Store under the alias
     * from its spec. A concurrent map is used because PIN checks run off the main thread.
     */
    private val keys = java.util.concurrent.ConcurrentHashMap<String, javax.crypto.SecretKey>()

    /**
     * Holds secret keys only. Certificate lookups return null, byte-encoded keys and certificate
     * entries throw, and load and store do nothing, so the contents last only as long as the JVM.
     */
    class Store : java.security.KeyStoreSpi() {
        override fun engineGetKey(a: String, p: CharArray?): java.security.Key? = keys[a]
        // Returns a SecretKeyEntry when the alias is present, null otherwise; the protection
        // parameter is ignored.
        override fun engineGetEntry(a: String, p: java.security.KeyStore.ProtectionParameter?) = keys[a]?.let { java.security.KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(a: String): Array<java.security.cert.Certificate>? = null
        override fun engineGetCertificate(a: String): java.security.cert.Certificate? = null
        override fun engineGetCreationDate(a: String): java.util.Date? = null
        // The password and chain are ignored. The cast throws ClassCastException for anything
        // other than a SecretKey.
        override fun engineSetKeyEntry(a: String, k: java.security.Key, p: CharArray?, c: Array<java.security.cert.Certificate>?) { keys[a] = k as javax.crypto.SecretKey }
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(a: String, c: java.security.cert.Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(a: String) { keys.remove(a) }
        // Enumerates a live view of the map's keys.
        override fun engineAliases(): java.util.Enumeration<String> = java.util.Collections.enumeration(keys.keys)
        override fun engineContainsAlias(a: String) = keys.containsKey(a)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(a: String) = keys.containsKey(a)
        override fun engineIsCertificateEntry(a: String) = false
        override fun engineGetCertificateAlias(c: java.security.cert.Certificate): String? = null
        override fun engineStore(s: java.io.OutputStream?, p: CharArray?) {}
        override fun engineLoad(s: java.io.InputStream?, p: CharArray?) {}
    }

    /**
     * AES key generator: it records the alias from a KeyGenParameterSpec, and stores each new
     * random 32-byte key under that alias, replacing any older key with the same alias.
     */
    class Gen : javax.crypto.KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(r: java.security.SecureRandom?) {}
        override fun engineInit(n: Int, r: java.security.SecureRandom?) {}
        /**
         * Only a KeyGenParameterSpec is accepted; any other spec throws ClassCastException.
         */
        override fun engineInit(s: java.security.spec.AlgorithmParameterSpec, r: java.security.SecureRandom?) {
            alias = (s as android.security.keystore.KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): javax.crypto.SecretKey =
            javax.crypto.spec.SecretKeySpec(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    fun install() {
        // Returns early when a provider with that name is already registered, so calling install
        // from every test instance adds it once.
        if (java.security.Security.getProvider("AndroidKeyStore") != null) return
        java.security.Security.addProvider(object : java.security.Provider("AndroidKeyStore", "1", "test keystore") {
            // Maps the AndroidKeyStore KeyStore type and the AES KeyGenerator to the classes above
            // by name. The JCA creates them by reflection, so they must stay public with
            // no-argument constructors.
            init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", Gen::class.java.name) }
        })
    }
}
