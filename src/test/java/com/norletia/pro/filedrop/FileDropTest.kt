/*
 * Covers FileDrop's folder listing, deletion, delivery into a page, pick requests, tap handling
 * and storage-tree helpers under Robolectric. Listing and delete tests each build their own cache
 * folder holding b.txt, A.jpg and an empty zdir. Delivery tests run deliverAll against a
 * Robolectric WebView and inspect its last evaluated JavaScript and the status callback. Pick
 * requests and recents are held in the FileDrop object, so within a test the order is ask, then
 * answer.
 */
package com.norletia.pro.filedrop

import android.app.Application
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileDropTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * The nanoTime suffix gives each call a fresh folder, so files from other tests never appear;
     * it holds a 2-byte b.txt, a 5-byte A.jpg and an empty zdir.
     */
    private fun folder(): File = File(ctx.cacheDir, "fd" + System.nanoTime()).apply {
        mkdirs()
        File(this, "b.txt").writeText("bb")
        File(this, "A.jpg").writeBytes(ByteArray(5))
        File(this, "zdir").mkdirs()
    }

    @Test
    fun internalPlaceListsARealFolderFoldersFirstThenByName() = runBlocking {
        val dir = folder()
        // The fs: prefix plus an absolute path selects a real directory for the INTERNAL place.
        val items = listing(ctx, FileDrop.Place.INTERNAL, null, "fs:" + dir.absolutePath, emptyList())
        // The folder zdir comes first even though it sorts last by name, then the files A.jpg and
        // b.txt.
        assertEquals(listOf("zdir", "A.jpg", "b.txt"), items.map { it.name })
        assertTrue(items[0].dir)
        assertEquals("image/jpeg", items[1].mime)
        // b.txt reports size 2 and its uri must read back as bb through the content resolver.
        assertEquals(2L, items[2].size)
        assertEquals("bb", ctx.contentResolver.openInputStream(items[2].uri!!)!!.use { String(it.readBytes()) })
    }

    @Test
    fun deleteRemovesFilesAndFolderAndForgetsThemInRecents() = runBlocking {
        val dir = folder()
        val items = listFs(dir, ctx)
        // Only files are put in recents, so deleteItems is expected to forget them again.
        FileDrop.remember(ctx, items.filter { !it.dir })
        val (ok, bad) = FileDrop.deleteItems(ctx, items)
        // 3 to 0 means both files and the empty folder were deleted with no failures.
        assertEquals(3 to 0, ok to bad)
        assertEquals(0, dir.listFiles()!!.size)
        assertTrue(FileDrop.recents(ctx).none { r -> items.any { it.uri == r.uri } })
    }

    @Test
    fun dropIntoPageStreamsWholeBase64ChunksThenDrops() = runBlocking {
        // A repeating 0..250 pattern, so a misplaced or dropped chunk changes the decoded result.
        val bytes = ByteArray(500_000) { (it % 251).toByte() }
        val ranges = FileDrop.chunks(bytes.size)
        // Every chunk but the last has a length divisible by 3, so its Base64 carries no padding
        // and the pieces join into one valid stream; a 3000-byte chunk encodes to exactly 4000
        // characters.
        assertTrue(ranges.dropLast(1).all { (it.last - it.first + 1) % 3 == 0 })
        // Encodes and decodes each range on its own; joined in order they must equal the input,
        // which shows the ranges cover it with no gap or overlap.
        val back = ranges.map { r -> Base64.decode(Base64.encodeToString(bytes, r.first, r.last - r.first + 1, Base64.NO_WRAP), 0) }
            .reduce { a, b -> a + b }
        assertArrayEquals(bytes, back)
        val f = File(folder(), "b.txt")
        val wv = WebView(ctx)
        var status: String? = null
        // Drops the file at page point (10, 20); status stays null when no message is reported.
        FileDrop.deliverAll(ctx, wv, listOf(FileDrop.fsItem(ctx, f)), 10f, 20f) { status = it }
        // The last script evaluated must call __nxtDropEnd with the drop point written as floats.
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("__nxtDropEnd(10.0,20.0)"))
        assertNull(status)
        // A delivered file goes to the front of recents.
        assertEquals(f.name, FileDrop.recents(ctx).first().name)
    }

    @Test
    fun unreadableAndOversizedFilesAreReportedNotSent() = runBlocking {
        val seen = mutableListOf<String>()
        // Points at a file that does not exist, with a claimed size of 3.
        val gone = FileDrop.Item("x.bin", Uri.fromFile(File(ctx.cacheDir, "missing")), "application/octet-stream", 3)
        FileDrop.deliverAll(ctx, WebView(ctx), listOf(gone), 0f, 0f) { seen += it }
        // The callback receives the code unreadable exactly once; message turns such codes into
        // user text.
        assertEquals(listOf("unreadable"), seen)
        // A limit of 4 below A.jpg's 5 bytes yields a non-null empty array.
        assertEquals(0, FileDrop.read(ctx, FileDrop.fsItem(ctx, File(folder(), "A.jpg")), 4)!!.size)
        assertEquals("Couldn't read x.bin", FileDrop.message("unreadable", "x.bin"))
        // An input:N code carries a count, and the second argument is the label placed in the
        // sentence.
        assertEquals("2 items added to the upload field", FileDrop.message("input:2", "2 items"))
    }

    @Test
    fun pickModeAnswersThePageOnceAndCancelsAnOlderRequest() {
        val got = mutableListOf<Array<Uri>?>()
        FileDrop.ask(FileDrop.PickRequest(listOf("image/*"), false) { got += it })
        assertTrue(FileDrop.shown())
        FileDrop.ask(FileDrop.PickRequest(FileDrop.acceptTokens(arrayOf("Image/*, .PDF")), true) { got += it })
        assertEquals(listOf(null), got.toList())
        assertEquals(listOf("image/*", ".pdf"), FileDrop.pick!!.accept)
        val u = Uri.parse("content://x/1")
        FileDrop.answer(arrayOf(u))
        // The repeated answer finds no pending request, so the callback count stays at 2 and the
        // picker closes.
        FileDrop.answer(arrayOf(u))
        assertEquals(2, got.size)
        assertArrayEquals(arrayOf(u), got[1])
        assertFalse(FileDrop.shown())
    }

    @Test
    fun tapsOpenFoldersSelectOneOrToggleInSelectAndMultiPick() {
        val f = FileDrop.Item("a", Uri.parse("content://x/a"), "text/plain", 1)
        val d = FileDrop.Item("d", null, "vnd.android.document/directory", -1, true, "fs:/d")
        // applyTapMode returns the new selection keys and whether to open the item: tapping folder
        // d opens it and leaves the selection empty.
        assertEquals(emptyList<String>() to true, FileDrop.applyTapMode(emptyList(), d, false, false, false))
        // With all flags false, a file tap replaces the selection with its key; with the last two
        // true it is appended; with the first true, tapping a selected file removes it.
        assertEquals(listOf(FileDrop.key(f)) to false, FileDrop.applyTapMode(listOf("k"), f, false, false, false))
        assertEquals(listOf("k", FileDrop.key(f)) to false, FileDrop.applyTapMode(listOf("k"), f, false, true, true))
        assertEquals(listOf("k") to false, FileDrop.applyTapMode(listOf("k", FileDrop.key(f)), f, true, false, false))
    }

    @Test
    fun treesAreNamedAndPlacedOnTheirVolume() {
        // A tree on a non-primary volume whose path is DCIM/Camera, percent-encoded in the
        // document id.
        val sd = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ADCIM%2FCamera")
        // primary: with an empty path is the internal volume root, which is named Internal
        // storage.
        val internal = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")
        assertTrue(FileDrop.treeOnSd(sd))
        assertFalse(FileDrop.treeOnSd(internal))
        assertEquals("Camera", FileDrop.treeName(sd))
        assertEquals("Internal storage", FileDrop.treeName(internal))
        FileDrop.addTree(ctx, sd)
        assertTrue(sd in FileDrop.trees(ctx))
        // 1572864 bytes is 1.5 × 1024 × 1024, shown as 1.5 MB, so human steps by 1024.
        assertEquals("1.5 MB", FileDrop.human(1572864))
    }
}
