/*
 * Drives the Compose Downloads screen in a Robolectric activity, over one completed download
 * backed by a real 64-byte file in the cache dir. setUp seeds NorletiaDownloads' item list and
 * sets the screen as content. Each test then finds semantics nodes by text, test tag or content
 * description and invokes their click, long-click or set-text actions directly. Every lookup first
 * steps the main looper through the bounded idle(), and teardown destroys the activity.
 */
package com.norletia.pro.settings

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.downloads.NorletiaDownloads
import java.io.File
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Downloads screen's row actions, run the way a user reaches them (gear menu of a row). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadsScreenTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val vm = BrowserViewModel(ctx)
    private lateinit var file: File
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    // A dropdown menu's popup keeps asking for frames under Robolectric, so the looper is run a
    // bounded number of steps instead of until idle.
    private fun idle() {
        // Returns as soon as the queue is idle; otherwise it stops after 400 tasks even if more
        // remain.
        val l = shadowOf(Looper.getMainLooper())
        repeat(400) { if (l.isIdle) return; l.runOneTask() }
    }

    @Before fun setUp() {
        file = File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // Undo empties hiddenIds, as the undo test below shows, so calling it first keeps an
        // earlier test's delete from hiding the new row.
        NorletiaDownloads.undoDelete(ctx)
        // The item is completed with 64 of 64 bytes and its contentUri points at the real file, so
        // rename and delete act on that file.
        NorletiaDownloads._items.value = listOf(
            DlItem("a1", "https://media.example/clip.mp4", "clip", "clip.mp4", "video/mp4", "https://media.example/",
                null, null, status = DlStatus.COMPLETED, totalBytes = 64, downloadedBytes = 64,
                contentUri = Uri.fromFile(file).toString()),
        )
        activity.get().setContent { DownloadsScreen(vm.state.collectAsState().value, vm) {} }
        idle()
    }

    // The screen ticks every second: dispose it so no frame or tick is left queued for the next test.
    @After fun tearDown() {
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every lookup runs the bounded idle first, so the tree reflects the last action.
     */
    private fun nodes(): List<SemanticsNode> {
        idle()
        return windowSemanticsNodes()
    }

    /**
     * Joins all text values of the node into one string for exact label comparison.
     */
    private fun SemanticsNode.label() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString()

    /**
     * The node showing the file name, or null once the row is hidden or filtered out.
     */
    private fun row() = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "clip.mp4" } }

    /**
     * Invokes the click action directly, then lets the resulting work settle.
     */
    private fun tap(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!(); idle() }

    /**
     * Takes the last clickable match in windowSemanticsNodes order, so a label appearing in more
     * than one place resolves to the latest one listed.
     */
    private fun tap(text: String) = tap(nodes().last { it.label() == text && SemanticsActions.OnClick in it.config })

    /**
     * Opens the gear menu by its test tag, then picks the menu item by label. With a single row,
     * the first tag match is that row's gear.
     */
    private fun gear(item: String) {
        tap(nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "dl_gear" })
        tap(item)
    }

    @Test fun renameFromTheRowMenuRenamesTheFile() {
        gear("rename")
        // Only the base name is written into the first editable field, and the extension is
        // expected to be kept.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("holiday"))
        idle()
        tap("Save")
        val d = NorletiaDownloads.items.value.single()
        assertEquals("holiday.mp4", d.fileName)
        // The file on disk is expected to be renamed: the new name exists and the old file is
        // gone.
        assertTrue(File(ctx.cacheDir, "holiday.mp4").exists() && !file.exists())
    }

    @Test fun deleteSelectedFromTheToolbarDeletesTheFile() {
        // Long-pressing the row through its nearest long-clickable ancestor is expected to start
        // selection. The toolbar's Delete is then found by content description.
        generateSequence(row()) { it.parent }.first { SemanticsActions.OnLongClick in it.config }
            .config[SemanticsActions.OnLongClick].action!!()
        idle()
        tap(generateSequence(nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Delete") == true }) { it.parent }
            .first { SemanticsActions.OnClick in it.config })
        // Deleting from the selection toolbar removes the item and its file at once, with no undo
        // step.
        assertTrue(NorletiaDownloads.items.value.isEmpty() && !file.exists())
    }

    @Test fun deleteFromTheRowMenuCanBeUndone() {
        gear("delete")
        // Deleting from the row menu only hides the id at first, and the file is kept so Undo can
        // bring the row back.
        assertEquals(setOf("a1"), NorletiaDownloads.hiddenIds.value)
        assertEquals(null, row())
        tap("Undo")
        assertTrue(NorletiaDownloads.hiddenIds.value.isEmpty())
        assertTrue(row() != null && file.exists())
    }

    /**
     * Runs 100 ms of looper time before looking, so the latest filter change has been applied.
     */
    private fun shows(name: String): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        return nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }
    }

    /** Rows composed with the list present; the status filter and the category chips narrow them. */
    @Test fun filterAndCategoryNarrowTheRows() {
        // Adds a failed PDF, and the content is set again so the screen is composed with both
        // items present.
        NorletiaDownloads._items.value += DlItem("f1", "https://media.example/notes.pdf", "notes", "notes.pdf", "application/pdf",
            "https://media.example/", null, null, status = DlStatus.FAILED)
        activity.get().setContent { DownloadsScreen(vm.state.collectAsState().value, vm) {} }
        assertTrue(shows("notes.pdf") && shows("clip.mp4"))
        // The status filter opens from its current label, All, and Failed is then picked from it.
        tap(nodes().first { it.label() == "All" && SemanticsActions.OnClick in it.config })
        tap("Failed")
        assertTrue(shows("notes.pdf") && !shows("clip.mp4"))
        // Resets the status to All, then the Video category chip is expected to keep only the mp4.
        tap(nodes().first { it.label() == "Failed" && SemanticsActions.OnClick in it.config })
        tap("All")
        tap("Video")
        assertTrue(shows("clip.mp4") && !shows("notes.pdf"))
    }
}
