package com.norletia.pro.home

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class HomeShortcutsTest {
    /** Long-press moves and hides shortcuts, restore brings them back in place; all is stored. */
    @Test fun shortcutsReorderHideAndRestore() {
        val c: Context = RuntimeEnvironment.getApplication()
        HomeOrder.load(c)
        val base = listOf("a" to 1, "b" to 2, "c" to 3)
        HomeOrder.move(c, base.map { it.first }, "c", -1)
        assertEquals(listOf("a", "c", "b"), HomeOrder.arrange(base).map { it.first })
        HomeOrder.hide(c, "a")
        assertEquals(listOf("c", "b"), HomeOrder.arrange(base).map { it.first })
        assertEquals(setOf("a"), c.getSharedPreferences("home_icons", 0).getStringSet("hidden", null))
        HomeOrder.restoreAll(c)
        assertEquals(listOf("a", "c", "b"), HomeOrder.arrange(base).map { it.first })
    }

    /** A chosen home layout is kept; an unknown id falls back to the first layout. */
    @Test fun layoutChoiceIsStored() {
        val c: Context = RuntimeEnvironment.getApplication()
        val other = HomeLayouts.all.last()
        HomeLayouts.select(c, other.id)
        HomeLayouts.load(c)
        assertEquals(other.id, HomeLayouts.current.id)
        assertEquals(HomeLayouts.all.first(), HomeLayouts.byId("nope"))
    }
}
