/*
 * Checks the saved-page archive lifecycle: an archive is reserved, reported written before and
 * after content exists, looked up in the shared page list, then deleted along with its file.
 */
package com.norletia.pro.saved

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SavedPagesTest {
    @Test fun archiveListDelete() {
        val ctx = RuntimeEnvironment.getApplication()
        val (id, file) = SavedPages.newArchive(ctx, "News page")
        // With nothing written to the file yet, the report is expected to give null rather than a
        // page.
        assertNull(SavedPages.onArchiveWritten(ctx, id, file, "News", "https://a.example/", null))
        file.writeText("MIME-Version: 1.0")
        // The title is blank here, so the list entry is expected to take the URL as its title.
        val page = SavedPages.onArchiveWritten(ctx, id, file, "", "https://a.example/", null)!!
        assertEquals("https://a.example/", SavedPages.pages.value.single { it.id == page.id }.title)
        SavedPages.delete(ctx, page.id)
        assertTrue(SavedPages.pages.value.none { it.id == page.id })
        assertFalse(file.exists())
    }
}
