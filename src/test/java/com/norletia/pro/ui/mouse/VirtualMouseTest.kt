/*
 * Checks the virtual mouse: its trackpad buttons, the clamped and corner-snapped cursor, drag
 * arming, and a real touch slide on the composed overlay. The cursor sits in the view model's
 * state as normalized 0..1 coordinates, while updateMouseViewport sets the page size that turns
 * them into pixel positions. Those positions are carried by the MouseHover, MouseClick,
 * MouseScroll and MouseDrag commands read back from webCmd. Button and drag handlers are built
 * with the view model and then invoked.
 */
package com.norletia.pro.ui.mouse

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RuntimeEnvironment
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.WebCommand
import com.norletia.pro.browser.moveMouseToNormalized
import com.norletia.pro.browser.toggleVirtualMouse
import com.norletia.pro.browser.updateMouseViewport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VirtualMouseTest {
    private val vm = BrowserViewModel(RuntimeEnvironment.getApplication())

    /** The trackpad's buttons drive the cursor and reach the page as mouse commands at its pixel spot. */
    @Test fun trackpadClicksAtTheCursor() {
        vm.toggleVirtualMouse()
        assertTrue(vm.state.value.virtualMouse)
        // The expected 500, 500 equals 0.5 × (1001 − 1) and 0.25 × (2001 − 1); the last two
        // arguments, 0 and 80, leave these figures unchanged.
        vm.updateMouseViewport(1001, 2001, 0f, 80f)
        vm.moveMouseToNormalized(0.5f, 0.25f)
        assertEquals(WebCommand.MouseHover(500f, 500f), vm.webCmd.value)
        VirtualMouseLeftClick(vm)()
        // The last MouseClick field is false for the left button and true for the right one.
        assertEquals(WebCommand.MouseClick(500f, 500f, false), vm.webCmd.value)
        VirtualMouseRightClick(vm)()
        assertEquals(WebCommand.MouseClick(500f, 500f, true), vm.webCmd.value)
        VirtualMouseScrollUp(vm)()
        // Scroll up sends a negative delta of 160 at the cursor's pixel spot.
        assertEquals(WebCommand.MouseScroll(500f, 500f, -160f), vm.webCmd.value)
    }

    @Test fun cursorStaysInsideAndSnapsToCorners() {
        vm.updateMouseViewport(101, 101)
        // Out-of-range inputs are clamped into 0..1 on each axis.
        vm.moveMouseToNormalized(1.7f, -3f)
        assertEquals(1f, vm.state.value.mouseX)
        assertEquals(0f, vm.state.value.mouseY)
        vm.moveMouseToNormalized(0.4f, 0.8f)
        // From 0.4, 0.8 the nearest corner is bottom-left, and the snap stops 0.02 inside the
        // edges.
        VirtualMouseSnapToCorner(vm)()
        assertEquals(0.02f, vm.state.value.mouseX)
        assertEquals(0.98f, vm.state.value.mouseY)
    }

    @Test fun dragArmsDragsAndEnds() {
        vm.updateMouseViewport(101, 101)
        VirtualMouseToggleDragArm(vm)()
        assertTrue(vm.state.value.mouseDragArmed)
        // The handler gets the state snapshot taken after arming, and starting the drag sends a
        // start-phase MouseDrag.
        DragStartHandler(vm.state.value, vm)(androidx.compose.ui.geometry.Offset.Zero)
        assertTrue(vm.state.value.mouseDragging)
        assertEquals("start", (vm.webCmd.value as WebCommand.MouseDrag).phase)
        // Ending the drag also disarms it, so the next drag needs a new arm.
        DragEndHandler(vm.state.value, vm)()
        assertFalse(vm.state.value.mouseDragging)
        assertFalse(vm.state.value.mouseDragArmed)
        assertEquals("end", (vm.webCmd.value as WebCommand.MouseDrag).phase)
    }

    /** A finger sliding across the trackpad moves the cursor on from where it is (the tap detector does not hold the drag back). */
    @Test fun trackpadSlideMovesTheCursor() {
        vm.toggleVirtualMouse()
        // Passed once to setContent, so the overlay keeps this snapshot rather than later state.
        val st = vm.state.value
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { VirtualMouseOverlay(st, vm) }
        repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        vm.moveMouseToNormalized(0.8f, 0.8f)
        var root: View? = null
        var c = androidx.compose.ui.geometry.Offset.Zero
        // Searches every view for the Compose root whose semantics hold the Trackpad text, keeping
        // that root and the node's center in root coordinates.
        fun walk(v: View) {
            if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(true)
                .firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Trackpad" } == true }
                ?.let { root = v; c = it.boundsInRoot.center }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        val t = SystemClock.uptimeMillis()
        // Down at the trackpad's center, then two moves 30 px apart to the right and an up, each
        // 16 ms after the last.
        root!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root!!.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, c.x + 30f, c.y, 0))
        root!!.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_MOVE, c.x + 60f, c.y, 0))
        root!!.dispatchTouchEvent(MotionEvent.obtain(t, t + 48, MotionEvent.ACTION_UP, c.x + 60f, c.y, 0))
        repeat(5) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        // A purely horizontal slide moves x past its 0.8 start while y stays at 0.8.
        assertTrue(vm.state.value.mouseX > 0.8f)
        assertEquals(0.8f, vm.state.value.mouseY, 0.001f)
        assertTrue(vm.webCmd.value is WebCommand.MouseHover)
    }
}
