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
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                for (f in listOf("manifest.json", "dark.css")) {
                    z.putNextEntry(ZipEntry(f)); z.write(app.assets.open("ext-store/page-darkener/$f").readBytes()); z.closeEntry()
                }
            }
        }.toByteArray()
        val ext = ExtStore.installPackage(app, zip)
        val js = ExtRuntime.bundle("t1", "https://example.com/", top = true, runAt = "document_end")!!
        assertTrue(js.contains("#121212"))
        assertNull(ExtRuntime.bundle("t1", "file:///x.html", top = true, runAt = "document_end"))
        ExtStore.setEnabled(ext.id, false)
        assertNull(ExtRuntime.bundle("t1", "https://example.com/", top = true, runAt = "document_end"))
        ExtStore.uninstall(app, ext.id)
        assertNull(ExtStore.get(ext.id))
    }

    @Test
    fun freePluginInstallsFromTheBundledCatalog() {
        val app = RuntimeEnvironment.getApplication()
        val plugin = NxtPackageStore.catalog(app, "plugin").first()
        InstallPlugin(MainScope(), BrowserViewModel(app), app, plugin)()
        repeat(100) { if (!NxtPackageStore.isInstalled(app, plugin.id)) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(NxtPackageStore.isInstalled(app, plugin.id))
    }
}
