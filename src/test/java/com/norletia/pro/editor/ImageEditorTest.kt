/*
 * Drives the image editor's actions directly against an activity built with an empty data URI.
 * Each test sets the activity's base bitmap by hand and invokes action objects, then checks sizes
 * and pixel positions. The first test checks that rotation swaps dimensions and moves the corner
 * pixel, and that undo restores the earlier bitmap. The second chains crop, flip, brightness,
 * frame and save on one activity.
 */
package com.norletia.pro.editor

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
        // A 4×2 bitmap with red at (0,0): a clockwise rotation gives a 2×4 bitmap with that pixel
        // at (1,0), the new top-right corner.
        val b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        act.base = b
        RotateCwAction(b, act)()
        assertEquals(2, act.base!!.width)
        assertEquals(Color.RED, act.base!!.getPixel(1, 0))
        // Undo is expected to bring back the 4-wide bitmap that was the base before rotation.
        act.undo()
        assertEquals(4, act.base!!.width)
    }

    /** Crop to a 1:1 box, flip, adjust, a polaroid frame, then save to Pictures/NorletiaPro. */
    @Test fun cropFlipAdjustFrameAndSave() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity::class.java)
            .putExtra(ImageEditorActivity.EXTRA_URI, "data:,")
        val act = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).create().get()
        act.base = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY); setPixel(0, 10, Color.RED) }
        // The crop box and aspect live in Compose state, so aspectCropAction can set them and
        // commitCropAction can read the box back.
        val crop = mutableStateOf(RectF()); val aspect = mutableFloatStateOf(0f)
        // Aspect 1f asks for a square box inside the 40×20 base, so committing it must leave equal
        // width and height.
        aspectCropAction(1f, act.base, aspect, crop)()
        commitCropAction(act.base, act, crop)()
        assertEquals(act.base!!.width, act.base!!.height)
        // A fresh 4×2 base with red at (0,0): a horizontal flip maps x to width-1-x, so red lands
        // at (3,0).
        act.base = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY); setPixel(0, 0, Color.RED) }
        FlipHorizontalAction(act.base, act)()
        assertEquals(Color.RED, act.base!!.getPixel(3, 0))
        // bright = 0.5f must raise the red channel of a gray pixel; (0,1) is still gray after the
        // flip.
        applyAdj(act.base, act, mutableStateOf(Ops.Adj(bright = 0.5f)))
        assertTrue(Color.red(act.base!!.getPixel(0, 1)) > Color.red(Color.GRAY))
        // A frame of 10 adds margin, so the height must grow past the original 2.
        PolaroidFrameAction(act.base, act, mutableFloatStateOf(10f))()
        assertTrue(act.base!!.height > 2)
        assertNotNull(act.save())
    }
}
