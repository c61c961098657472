/*
 * Opens MediaPlayerActivity with a VIEW intent on a 64-byte cache file. It checks that the file
 * name shows, that Lock swaps in an Unlock control, and that start() packs quality sources into
 * the intent in a form decode() reads back. Nodes come from every Compose root under the decor
 * view.
 */
package com.norletia.pro.media

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertEquals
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
class MediaPlayerTest {
    /**
     * Walks the view tree depth first and collects the merged semantics nodes of each Compose root
     * it meets.
     */
    private fun nodes(v: View): List<SemanticsNode> = buildList {
        if (v is ViewRootForTest) addAll(v.semanticsOwner.getAllSemanticsNodes(true))
        if (v is ViewGroup) for (k in 0 until v.childCount) addAll(nodes(v.getChildAt(k)))
    }

    @Test fun viewIntentOnAFileOpensThePlayerAndItsControlsDriveIt() {
        val ctx = RuntimeEnvironment.getApplication()
        val f = File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        val act = Robolectric.buildActivity(MediaPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The player must exist after setup and one idle of the main looper; otherwise the test
        // fails here.
        val p = act.player!!
        val all = nodes(act.window.decorView)
        assertTrue(all.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "clip.mp4" } == true })
        // The lock button hides the controls behind an unlock button.
        fun tap(desc: String) = nodes(act.window.decorView).first {
            // Matches by content description containing desc, so "Lock" would also match an
            // "Unlock" node if one came first.
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(desc) == true
        }.config[SemanticsActions.OnClick].action!!()
        tap("Lock")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nodes(act.window.decorView).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Unlock") == true })
        // start() runs on the application context, so the launched intent is read from the
        // application's shadow rather than the activity's.
        MediaPlayerActivity.start(ctx, "https://cdn.example/v.m3u8", "V", referer = "https://page.example/",
            sources = listOf(PlayerQuality.Source("720p", "https://cdn.example/720.m3u8", heightPx = 720)))
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(720, PlayerQuality.decode(i.getStringArrayListExtra(MediaPlayerActivity.EXTRA_SOURCES)).single().heightPx)
        // Speed is still the default 1 after the lock and the new launch.
        assertEquals(1f, p.playbackParameters.speed)
    }
}
