/*
 * Drives FileViewerActivity's Compose screen through its semantics tree. For an image, a tap
 * reveals a bar whose Share, Edit and Delete act on the file. A file that is not a real PDF shows
 * an error message. tap() finds a node by its text or content description, climbs to the nearest
 * clickable ancestor and invokes its click action, idling the main looper before and after.
 */
package com.norletia.pro.downloads

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.editor.ImageEditorActivity
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The file viewer a finished download opens in (Downloads screen, page bridge). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileViewerTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A node matches when one of its text entries equals s exactly, or its content descriptions
     * contain s.
     */
    private fun SemanticsNode.has(s: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == s } ||
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(s)
    private fun tap(s: String) {
        idle()
        // The first node showing s may not be clickable itself, so the code walks up its parents
        // to the first one with an OnClick action and calls that.
        generateSequence(windowSemanticsNodes().first { it.has(s) }) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test fun imageShowsAndItsControlsShareEditAndDelete() {
        // Sixteen zero bytes under an image name and type are enough to bring up the viewer's
        // controls.
        val f = File(ctx.cacheDir, "photo.png").apply { writeBytes(ByteArray(16)) }
        FileViewerActivity.start(ctx, Uri.fromFile(f).toString(), "photo.png", "image/png")
        // start only launches an intent. The activity is then built from that intent, so it
        // receives the same extras.
        val act = Robolectric.buildActivity(FileViewerActivity::class.java, shadowOf(ctx).nextStartedActivity).setup().get()
        // A tap on the image shows the bar.
        tap("photo.png")
        tap("Share")
        // Share goes through a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        tap("Edit")
        // Edit hands the file to ImageEditorActivity.
        assertEquals(ImageEditorActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        tap("Delete")
        // Delete removes the file from disk and closes the viewer.
        assertFalse(f.exists())
        assertTrue(act.isFinishing)
    }

    @Test fun pdfWithoutPagesSaysSo() {
        // A plain text body under a .pdf name gives the viewer no pages to render.
        val f = File(ctx.cacheDir, "doc.pdf").apply { writeText("not a pdf") }
        Robolectric.buildActivity(FileViewerActivity::class.java, Intent(ctx, FileViewerActivity::class.java)
            .putExtra(FileViewerActivity.EXTRA_URI, Uri.fromFile(f).toString()).putExtra(FileViewerActivity.EXTRA_NAME, "doc.pdf")).setup()
        idle()
        // The failure is reported as text on the screen.
        assertTrue(windowSemanticsNodes().any { it.has("Cannot open this PDF") })
    }
}
