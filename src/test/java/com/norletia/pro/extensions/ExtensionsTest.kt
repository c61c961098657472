/*
 * Exercises the extension store and runtime through in-memory zip packages. The covered paths are
 * install, per-URL content-script bundling, enable and disable, uninstall, and declarative network
 * rules with incognito and per-site access. They also include CSS insertion when the only tab is a
 * Tor tab, and installing the first plugin of the bundled catalog. ExtStore.init runs before each
 * installPackage, and packages are built by the zip helper from name and byte pairs. The runtime
 * host is a shared static, so the CSS test sets it and clears it in a finally block.
 */
package com.norletia.pro.extensions

import android.os.Looper
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.extensions.store.ExtRuntime
import com.norletia.pro.mirror.NxtPackageStore
import org.robolectric.Shadows.shadowOf
import com.norletia.pro.extensions.store.ExtStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.MainScope
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExtensionsTest {
    @Test
    fun importedPackageInstallsAndItsContentScriptReachesPages() {
        val app = RuntimeEnvironment.getApplication()
        ExtStore.init(app)
        // A .zip as the Extension Store's import picks it, made of the bundled store item's files.
        val ext = ExtStore.installPackage(app, zip(listOf("manifest.json", "dark.css").map { it to app.assets.open("ext-store/page-darkener/$it").readBytes() }))
        // bundle builds the script for tab t1 at a URL and run-at stage; finding the darkener's
        // color #121212 shows the package's stylesheet was included, while a file: URL yields
        // null.
        val js = ExtRuntime.bundle("t1", "https://example.com/", top = true, runAt = "document_end")!!
        assertTrue(js.contains("#121212"))
        assertNull(ExtRuntime.bundle("t1", "file:///x.html", top = true, runAt = "document_end"))
        // Disabling by id must drop the extension from bundling for the same https page.
        ExtStore.setEnabled(ext.id, false)
        assertNull(ExtRuntime.bundle("t1", "https://example.com/", top = true, runAt = "document_end"))
        ExtStore.uninstall(app, ext.id)
        assertNull(ExtStore.get(ext.id))
    }

    /**
     * Writes each pair as one zip entry in list order; closing the ZipOutputStream through use
     * finishes the archive before toByteArray reads the buffer.
     */
    private fun zip(files: List<Pair<String, ByteArray>>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> for ((name, b) in files) { z.putNextEntry(ZipEntry(name)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun networkRulesOfAnInstalledPackageBlockPageRequestsOnItsSites() {
        val app = RuntimeEnvironment.getApplication()
        ExtStore.init(app)
        // A Manifest V3 package with one enabled rule resource r1 at rules.json, whose single rule
        // blocks scripts on URLs matching the domain anchor ||promo-net.example^.
        val ext = ExtStore.installPackage(app, zip(listOf(
            "manifest.json" to """{"manifest_version":3,"name":"Promo Stop","version":"1",
                "declarative_net_request":{"rule_resources":[{"id":"r1","enabled":true,"path":"rules.json"}]}}""".toByteArray(),
            "rules.json" to """[{"id":1,"action":{"type":"block"},"condition":{"urlFilter":"||promo-net.example^","resourceTypes":["script"]}}]""".toByteArray(),
        )))
        val page = "https://news.example/"
        // Same host both times: the script is blocked, while the .png requested as image misses
        // the rule's resourceTypes.
        assertTrue(ExtStore.blocks("https://promo-net.example/a.js", page, "script", incognito = false, tor = false))
        assertFalse(ExtStore.blocks("https://promo-net.example/a.png", page, "image", incognito = false, tor = false))
        assertFalse(ExtStore.blocks("https://promo-net.example/a.js", page, "script", incognito = true, tor = false)) // not allowed in incognito
        ExtStore.toggleSite(ext.id, page) // per-site access: off on this site
        assertFalse(ExtStore.blocks("https://promo-net.example/a.js", page, "script", incognito = false, tor = false))
    }

    @Test
    fun insertCssLeavesTorTabsAlone() {
        val app = RuntimeEnvironment.getApplication()
        ExtStore.init(app)
        val ext = ExtStore.installPackage(app, zip(listOf("manifest.json" to """{"manifest_version":3,"name":"Css Tint","version":"1"}""".toByteArray())))
        val evaluated = mutableListOf<String>()
        // The host reports one active tab with tor = true and records every tab id it is asked to
        // evaluate JavaScript in.
        ExtRuntime.host = object : ExtRuntime.Host {
            override fun tabs() = listOf(ExtRuntime.TabInfo("tor1", "https://news.example/", "News", active = true, incognito = false, tor = true))
            override fun openTab(url: String) {}
            override fun navigate(tabId: String, url: String) {}
            override fun reload(tabId: String) {}
            override fun evalInTab(tabId: String, js: String, cb: ((String?) -> Unit)?) { evaluated += tabId }
            override fun toast(msg: String) {}
        }
        try {
            // insertCss gets a JSON payload with the CSS and callback id c1; with only a Tor tab
            // present, no evalInTab call is expected.
            ExtRuntime.Bridge(ext.id, null, ext.id).insertCss(ext.id, -1, """{"css":"body{color:red}"}""", "c1")
            assertTrue(evaluated.isEmpty())
        } finally {
            ExtRuntime.host = null
            ExtStore.uninstall(app, ext.id)
        }
    }

    @Test
    fun freePluginInstallsFromTheBundledCatalog() {
        val app = RuntimeEnvironment.getApplication()
        // Takes the first plugin listed in the bundled catalog.
        val plugin = NxtPackageStore.catalog(app, "plugin").first()
        // The install action is given a MainScope, so its work runs on the main looper that the
        // loop below idles.
        InstallPlugin(MainScope(), BrowserViewModel(app), app, plugin)()
        // Up to 100 rounds of a 20 ms sleep plus a main-looper idle, about 2 seconds in all,
        // stopping early once the plugin shows as installed.
        repeat(100) { if (!NxtPackageStore.isInstalled(app, plugin.id)) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(NxtPackageStore.isInstalled(app, plugin.id))
    }
}
