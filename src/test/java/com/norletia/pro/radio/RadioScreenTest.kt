package com.norletia.pro.radio

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The radio window (menu › Radio) over the radio-browser stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RadioScreenTest {
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun await(text: String): SemanticsNode {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            windowSemanticsNodes().firstOrNull { text in texts(it) }?.let { return it }
            Thread.sleep(20)
        }
        error("no $text in ${windowSemanticsNodes().flatMap(::texts)}")
    }

    /** The window's panel loads the directory's stations (the stand-in's twelve, less the one failing its check). */
    @Test fun panelLoadsTheDirectory() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { RadioScreen(onDismiss = {}) }
        await("11 stations")
        await("★ Favourites")
    }
}
