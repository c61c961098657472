/*
 * Checks how TorrentDl.toDl turns a torrent item into a download row and that TorrentDl.hash
 * recovers the hash from that row's id.
 */
package com.norletia.pro.torrent

import android.app.Application
import com.norletia.pro.downloads.DlStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorrentDlTest {
    /**
     * Only done, meta and files vary between calls; the fixed fields include the hash abcdef0123
     * and a 100 placed right after done.
     */
    private fun item(done: Long, meta: Boolean, files: List<TorrentCore.TFile>) = TorrentCore.TItem(
        "abcdef0123", "", 0f, 0, 0, 3, 1, "", false, false, done, 100, meta, false, files, "/tmp")

    @Test
    fun torrentsBecomeDownloadRows() {
        val one = TorrentDl.toDl(item(100, true, listOf(TorrentCore.TFile(0, "d/Movie.MP4", 100, true))))
        assertEquals("bt:abcdef0123", one.id)
        assertEquals("Movie.MP4" to DlStatus.COMPLETED, one.fileName to one.status)
        // Without metadata or files, the title falls back to the first eight hash characters,
        // abcdef01, and the phase reports that metadata is still being fetched.
        val fetching = TorrentDl.toDl(item(0, false, emptyList()))
        assertEquals("Torrent abcdef01", fetching.title)
        assertEquals("Getting metadata · 3 peers", fetching.phase)
        assertEquals("abcdef0123", TorrentDl.hash(fetching.id))
    }
}
