/*
 * Exercises HabitFlow, a singleton that reaches the page through hooks the test replaces: runJs
 * gets each replay script, status gets messages, and currentUrl answers the address. A flow is
 * recorded step by step, saved under the page's host, and replayed, moving on with done or skip.
 * Learner spots a step sequence repeated on one host, and parseComputer splits a command into an
 * action and its argument.
 */
package com.norletia.pro.smart

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

// NorletiaProApp still waits in src/pending: a plain Application until it compiles.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class HabitFlowTest {

    private val url = "https://shop.example/login"

    @Test
    fun recordedFlowIsSavedAndReplayedStepByStep() {
        // attach is called before any flow is saved or listed.
        HabitFlow.attach(RuntimeEnvironment.getApplication())
        val js = mutableListOf<String>()
        HabitFlow.runJs = { js += it }
        HabitFlow.status = { lastStatus = it }
        HabitFlow.currentUrl = { url }
        HabitFlow.startNew()
        // Target alternatives are joined by ||, and the replay below sends them as a JSON list.
        HabitFlow.recordWeb(url, "fill", "css:#user||field:Email", "me@mail.example", false)
        // The true here marks the step whose value must be empty once saved.
        HabitFlow.recordWeb(url, "fill", "css:#pw", "secret", true)
        HabitFlow.recordWeb(url, "click", "xy:10,20||*:Log in", "", false)
        assertTrue(HabitFlow.okBuild())
        assertTrue(HabitFlow.saveBuild("Login", ""))
        val f = HabitFlow.saved.single { it.title == "Login" }
        // The host is taken from the recorded URL.
        assertEquals("shop.example", f.host)
        assertEquals("", f.steps[1].value) // a password is never kept

        HabitFlow.startFlow(f)
        assertTrue(js.last().contains("\"css:#user\"") && js.last().contains("me@mail.example"))
        // The next step follows only after a delay, which is why the looper idles for one second
        // before idx is read.
        HabitFlow.done(0)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(1, HabitFlow.idx)
        HabitFlow.skip(1) // the page could not find the field
        // A skip moves on without waiting for the looper.
        assertEquals(2, HabitFlow.idx)
        // The tap replays its strongest alternative first: text before the recorded point.
        assertTrue(js.last().contains("[\"*:Log in\",\"xy:10,20\"]"))
        HabitFlow.done(2)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // After the last step the flow ends: running is cleared and the finish message goes to
        // status.
        assertNull(HabitFlow.running)
        assertEquals("Auto finished: Login", lastStatus)
    }

    private var lastStatus: String? = null

    /** A flow saved without a title takes a name that no other flow has, so it replaces none. */
    @Test
    fun untitledFlowKeepsTheOtherFlows() {
        HabitFlow.attach(RuntimeEnvironment.getApplication())
        HabitFlow.status = { lastStatus = it }
        HabitFlow.currentUrl = { url }
        // Flows saved by an earlier test would otherwise change the count.
        HabitFlow.saved.map { it.title }.forEach(HabitFlow::deleteSaved)
        fun saveUntitled() {
            HabitFlow.startNew()
            HabitFlow.recordWeb(url, "click", "*:Next", "", false)
            assertTrue(HabitFlow.saveBuild(" ", ""))
        }
        saveUntitled(); saveUntitled()
        // With the first untitled name deleted, the third save must take a name that is still
        // free, not the second flow's name, so two flows remain.
        HabitFlow.deleteSaved("shop.example 1")
        saveUntitled()
        assertEquals(2, HabitFlow.saved.size)
    }

    @Test
    fun aSequenceRepeatedOnASiteIsLearned() {
        val l = HabitFlow.Learner()
        val steps = listOf(HabitFlow.Step("click", "*:News", ""), HabitFlow.Step("click", "a:Today", ""))
        steps.forEach { l.add("paper.example", it, 0L) }
        assertNull(l.tick(1_000L)) // still going on
        assertNull(l.tick(30_000L)) // seen once
        // The same two steps, added again at 40,000 ms, make a second sighting. The tick at 70,000
        // ms then returns them as a habit for the host.
        steps.forEach { l.add("paper.example", it, 40_000L) }
        val h = l.tick(70_000L)!!
        assertEquals("paper.example", h.host)
        assertEquals(steps, h.steps)
        assertEquals(HabitFlow.CAct.OPEN to "example.org", HabitFlow.parseComputer("open example.org"))
        // A blank command yields AUTO with an empty argument.
        assertEquals(HabitFlow.CAct.AUTO to "", HabitFlow.parseComputer(" "))
    }
}
