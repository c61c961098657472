/*
 * Drives DexActivity's window manager directly: each opened window adds one child to wm_area and
 * closing one removes it. It also checks evalExpr, the calculator's arithmetic, and opens a
 * package installed from assets in a "dapp" window. The second test writes a folder and a file to
 * external storage and checks that a folder opens in the file window that was tapped.
 */
package com.norletia.pro.mirror

import android.app.Application
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import com.norletia.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DexActivityTest {
    @Test
    fun desktopOpensWindowsClosesThemAndRunsTheStoreAndCalculator() {
        val act = Robolectric.buildActivity(DexActivity::class.java).setup().get()
        val area = act.findViewById<FrameLayout>(R.id.wm_area)!!
        for (k in listOf("apps", "browser", "files", "clip", "calc", "volume", "store")) act.openWindow(k, "")
        // Seven kinds give seven children; closing wins[0] leaves six.
        assertEquals(7, area.childCount)
        act.onWindowCloseRequested(act.wins[0])
        assertEquals(6, area.childCount)
        // 2+3*4 gives 14, not 20, so multiplication binds tighter; the bracket case gives 8/2 = 4.
        assertEquals(14.0, DexActivity.evalExpr("2+3*4"), 0.0)
        assertEquals(4.0, DexActivity.evalExpr("(2+6)/2"), 0.0)
        val m = NxtPackageStore.installFromAssets(act, "nxt-sheet-calc")
        assertEquals("Sheet Calc", m.name)
        val w = act.openWindow("dapp", "nxt-sheet-calc")
        assertTrue(w.view != null)
        // Ten entries of kind "app" are expected in the catalog after the install above.
        assertEquals(10, NxtPackageStore.catalog(act, "app").size)
    }

    /** A second tap on a folder opens it in the window that was tapped, with another file manager open. */
    @Test
    fun folderOpensInTheTappedFileWindow() {
        File(Environment.getExternalStorageDirectory(), "Albums").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Albums/song.mp3").writeText("x")
        val act = Robolectric.buildActivity(DexActivity::class.java).setup().get()
        val first = act.openWindow("files", "")
        act.openWindow("files", "")
        fun texts(v: View): List<TextView> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
        // Both taps go to the first window, though the second window was opened later; the listing
        // must appear in the first.
        repeat(2) { texts(first.view!!).first { it.text.toString() == "📁 Albums" }.performClick() }
        assertTrue(texts(first.view!!).any { it.text.toString() == "📄 song.mp3" })
    }
}
