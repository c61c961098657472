/*
 * Checks on a solid 64×48 bitmap that the quick depth path yields a result, while the model path
 * returns null under Robolectric without the TFLite runtime, so the viewer keeps the quick depth.
 */
package com.norletia.pro.holo

import android.app.Application
import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HoloDepthTest {
    @Test
    fun withoutTheTfliteRuntimeTheViewerKeepsThePseudoDepth() = runBlocking {
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        assertNotNull(HoloDepth.quick(bmp))
        assertNull(HoloDepth.model(RuntimeEnvironment.getApplication(), bmp, 200))
    }
}
