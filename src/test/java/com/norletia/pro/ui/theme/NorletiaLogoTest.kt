/*
 * Checks the logo in two ways. One test composes NorletiaLogo in an activity and collects content
 * descriptions from its window's Compose semantics tree. The other calls AdaptiveLogo.targetTint
 * directly with chosen colours and flags and compares the colour returned.
 */
package com.norletia.pro.ui.theme

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorletiaLogoTest {
    /**
     * Descends the view tree to Compose roots and gathers descriptions from the unmerged tree. A
     * description on any inner node would therefore appear, and a single entry means the logo is
     * exposed as one image.
     */
    private fun descriptions(v: View): List<String> {
        if (v is RootForTest) {
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }; n.children.forEach(::walk) }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        return if (v is ViewGroup) (0 until v.childCount).flatMap { descriptions(v.getChildAt(it)) } else emptyList()
    }

    /** The logo draws its rings and core and reads as one image. */
    @Test fun logoDrawsAsOneImage() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { NorletiaLogo("NxT PrO", Modifier.size(48.dp)) }
        // Runs composition before the tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("NxT PrO"), descriptions(act.window.decorView))
    }

    /** The tint follows an explicit colour, else the live Home colour off a page, else the page's own. */
    @Test fun tintRules() {
        val red = Color(0xFFCC2200)
        // An explicit colour in the first argument is returned as is.
        assertEquals(red, AdaptiveLogo.targetTint(red, true, null, Color.Blue, null))
        assertEquals(Color.Blue, AdaptiveLogo.targetTint(null, false, null, Color.Blue, red))
        assertEquals(red, AdaptiveLogo.targetTint(null, true, Color.Green, Color.Blue, red))
        // For these arguments no tint applies, which the test expects as null.
        assertTrue(AdaptiveLogo.targetTint(null, true, null, Color.Blue, Color.White) == null)
    }
}
