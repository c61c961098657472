package com.norletia.pro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches the app as Android does (the Application, then the launcher activity, or the
 * activity named by -Dstart.activity), lets the first screen settle, prints its Compose semantics
 * tree and saves a PNG of it to app/target/start.png. Run by ./start, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Frames come only as the clock moves, so the screen's endless animations can't spin the looper.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() } ?: MainActivity::class.java.name
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        settle()
        val root = activity.window.decorView
        println("== ${cls.simpleName}: what the first screen shows ==")
        println(screenText(root))
        val png = File(System.getProperty("start.png", "target/start.png"))
        if (root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== saved ${png.absolutePath} ==")
        }
    }

    companion object {
        /** Runs the main looper for a few seconds of app time so the first screen settles. */
        fun settle(seconds: Long = 3) {
            repeat(seconds.toInt() * 10) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        }

        /** The semantics tree of every Compose root under [view], one node a line. */
        fun screenText(view: View): String {
            val out = StringBuilder()
            fun node(n: SemanticsNode, depth: Int) {
                val c = n.config
                val parts = listOfNotNull(
                    c.getOrNull(SemanticsProperties.TestTag)?.let { "tag=$it" },
                    c.getOrNull(SemanticsProperties.Text)?.joinToString("|")?.let { "text=\"$it\"" },
                    c.getOrNull(SemanticsProperties.EditableText)?.let { "edit=\"$it\"" },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")?.let { "desc=\"$it\"" },
                    c.getOrNull(SemanticsProperties.Role)?.let { "role=$it" },
                )
                if (parts.isNotEmpty()) out.append("  ".repeat(depth)).append(parts.joinToString(" ")).append('\n')
                n.children.forEach { node(it, if (parts.isEmpty()) depth else depth + 1) }
            }
            fun walk(v: View) {
                if (v is RootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode, 0)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
            return out.toString()
        }
    }
}
