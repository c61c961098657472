package com.norletia.pro.radio

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.music.MusicEngine
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The radio window (menu › Radio) over the radio-browser stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RadioScreenTest {
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /** Robolectric draws no frames: a layout pass composes the list's rows. */
    private fun lay(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest(); if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }
    private fun await(text: String): SemanticsNode {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            ShadowDialog.getLatestDialog()?.window?.decorView?.let(::lay)
            windowSemanticsNodes().firstOrNull { text in texts(it) }?.let { return it }
            Thread.sleep(20)
        }
        error("no $text in ${windowSemanticsNodes().flatMap(::texts)}")
    }

    /** The window's panel loads the directory's stations (the stand-in's twelve, less the one failing its check); a tapped
     *  station plays with the stations shown after it queued, so Next moves to the next one shown. */
    @Test fun panelLoadsTheDirectory() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { RadioScreen(onDismiss = {}) }
        await("11 stations")
        await("★ Favourites")
        // Station rows: a tap target showing the name and the details line.
        val rows = windowSemanticsNodes().filter { SemanticsActions.OnClick in it.config && texts(it).size == 2 }
        val names = rows.map { texts(it)[0] }
        try {
            rows[0].config[SemanticsActions.OnClick].action!!()
            await("▶ " + names[0])
            assertEquals(names.take(2), MusicEngine.state.value.queue.take(2).map { it.title })
            val at = MusicEngine.playerOrNull()!!.currentMediaItemIndex
            MusicEngine.next()
            assertEquals(names[at + 1], MusicEngine.state.value.queue[MusicEngine.playerOrNull()!!.currentMediaItemIndex].title)
        } finally { MusicEngine.stop(act) }
    }

    /** Tapping the set Country chip in the filter row clears the state within that country too. */
    @Test fun countryChipClearsItsState() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val filter = mutableStateOf(Radio.Filter(countryCode = "IN", state = "Kerala"))
        val pick = mutableStateOf(Pick.SORT)
        act.setContent { LazyRow { FilterRowContent(filter, pick)(this) } }
        shadowOf(Looper.getMainLooper()).idle(); lay(act.window.decorView)
        await("✕ IN").config[SemanticsActions.OnClick].action!!()
        assertEquals(Radio.Filter(), filter.value)
    }
}
