package com.norletia.pro.media

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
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

/** The system DownloadManager path the Downloads screen lists ("Download again", rename, share, remove). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemDownloadsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test fun systemDownloadIsListedRenamedSharedAndRemoved() {
        val id = MediaDownloadHelper.enqueue(ctx, "https://media.example.com/report.pdf", "report.pdf")
        val e = MediaDownloadHelper.queryAll(ctx).single { it.id == id }
        assertEquals("report.pdf" to "https://media.example.com/report.pdf", e.title to e.url)
        // The finished file (the system manager transfers nothing here) is renamed on disk; the list keeps the new name and place.
        val f = File(ctx.getExternalFilesDir(null), "report.pdf").apply { writeText("%PDF-1.4") }
        assertEquals("annual.pdf", MediaDownloadHelper.renameSaved(ctx, e.copy(localUri = Uri.fromFile(f).toString()), "annual"))
        val renamed = MediaDownloadHelper.queryAll(ctx).single { it.id == id }
        assertEquals("annual.pdf", renamed.title)
        assertTrue(File(Uri.parse(renamed.localUri).path!!).exists())
        // The screen shares from its activity.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        MediaDownloadHelper.share(act, renamed)
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        MediaDownloadHelper.remove(ctx, id)
        assertTrue(MediaDownloadHelper.queryAll(ctx).none { it.id == id })
    }
}
