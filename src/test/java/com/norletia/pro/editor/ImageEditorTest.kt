package com.norletia.pro.editor

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {
    @Test fun rotateAndUndo() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity::class.java)
            .putExtra(ImageEditorActivity.EXTRA_URI, "data:,")
        val act = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).create().get()
        val b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        act.base = b
        RotateCwAction(b, act)()
        assertEquals(2, act.base!!.width)
        assertEquals(Color.RED, act.base!!.getPixel(1, 0))
        act.undo()
        assertEquals(4, act.base!!.width)
    }
}
