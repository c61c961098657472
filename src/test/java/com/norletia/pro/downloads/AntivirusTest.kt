package com.norletia.pro.downloads

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The Download Safety Check screen (menu › Download Safety Check) over the feed stand-in (stubs: raw.githubusercontent.com). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AntivirusTest {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.tap(label: String) = views(window.decorView).filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()
    private fun Activity.await(prefix: String, part: String = ""): String {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); texts().firstOrNull { it.startsWith(prefix) && it.contains(part) }?.let { return it }; Thread.sleep(20) }
        error(texts().toString())
    }

    @Test fun updatedDefinitionsFlagACheckedFileAndTheQuarantineRestores() {
        val act = Robolectric.buildActivity(AntivirusActivity::class.java).setup().get()
        AvDefs.init(act.application)
        // On Wi-Fi (unmetered), so the large feed is fetched too.
        shadowOf(act.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        act.tap("🔄 Update definitions")
        // The app's own start-up update may finish first, on the metered network it saw then.
        val defs = act.await("Offline DB", "hash feeds ok 3/3")
        assertTrue(defs, defs.contains("lists ok 3/3"))
        // The domain feeds fill Site Guard's block list (MalwareHostDownloadTest: a listed host's download is stopped).
        assertTrue(defs, Regex("(\\d+) bad sites").find(defs)!!.groupValues[1].toInt() > 1000)
        // Check a file: the picked file matches a hash of the updated feed.
        val sample = File(act.cacheDir, "song.mp3").apply { writeText("norletia av feed sample\n") }
        act.tap("📂 Check a file")
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample)))
        assertTrue(act.await("⛔").contains("Known malware hash 19a53c4bec2f"))
        // A download blocked by the per-download gate waits in the quarantine the screen restores from.
        NorletiaAntivirus.app = act.application
        val eicar = File(act.cacheDir, "eicar.txt").apply { writeText(NorletiaAntivirus.EICAR) }
        assertTrue(runCatching { NorletiaAntivirus.gate(eicar, "eicar.txt") }.exceptionOrNull() is VirusBlocked)
        assertFalse(eicar.exists())
        // Restore saves into Download through MediaStore (Robolectric's media provider; its first row's stream is caught here).
        val saved = java.io.ByteArrayOutputStream()
        shadowOf(act.contentResolver).registerOutputStream(Uri.parse("${android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        act.tap("🗄 Quarantine")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Restored: eicar.txt → Download", act.await("Restore"))
        assertEquals(NorletiaAntivirus.EICAR, saved.toString())
    }
}
