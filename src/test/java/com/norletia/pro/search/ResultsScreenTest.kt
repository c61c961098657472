/*
 * Drives the Compose results screen inside a Robolectric activity, over a search session whose
 * providers return fixed rows or throw a fixed HTTP failure. show() points the view model at a
 * query, installs the session and tab, then sets the content. waitFor() steps the paused main
 * looper until a semantics node carries the wanted text. tap() fires the click action of that node
 * or of its nearest clickable ancestor. The choreographer is paused before each test and the
 * activity is destroyed after it.
 */
package com.norletia.pro.search

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.searchSession
import com.norletia.pro.browser.showNorletiaResults
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.JobFilters
import com.norletia.pro.search.engine.ProviderHttpException
import com.norletia.pro.search.engine.ProviderKeys
import com.norletia.pro.search.engine.ProviderQuery
import com.norletia.pro.search.engine.ResultKind
import com.norletia.pro.search.engine.SearchProvider
import com.norletia.pro.search.engine.SearchSession
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The results screen as the host draws it, over a session whose sources answer from memory. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResultsScreenTest {
    /**
     * Provider that answers from memory: when fail is above zero every search throws
     * ProviderHttpException with that code, otherwise it returns rows unchanged. It declares both
     * WEB and JOB kinds and is used under the ALL and JOBS tabs here.
     */
    private class Fixed(override val id: String, val rows: List<AResult>, val fail: Int = 0) : SearchProvider {
        override val name = id; override val group = "web"; override val kinds = setOf(ResultKind.WEB, ResultKind.JOB)
        override val pageSize = 10
        override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> =
            if (fail > 0) throw ProviderHttpException(fail) else rows
    }

    private val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @Before fun paused() {
        // Frames come only as the clock moves, so the spinners can't spin the looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * Destroys the activity and drains the main looper so no queued frame or task runs into the
     * next test.
     */
    @After fun close() { activity.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The session is assigned after showNorletiaResults, so the session over the given providers
     * is the one left in place whatever that call sets. The tab is written into state before the
     * content is set, so the first composition already sees it.
     */
    private fun show(q: String, tab: SearchTab, vararg p: SearchProvider) {
        vm.showNorletiaResults(q)
        vm.searchSession = SearchSession(q, tab, providersOverride = p.toList())
        vm._state.value = vm.state.value.copy(searchTab = tab)
        activity.get().setContent { NorletiaResultsScreen(vm.state.collectAsState().value, vm) }
    }

    /**
     * Gives the text strings of a node, or an empty list when the node has no Text property.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Tries 200 rounds, each running 50 ms of looper time and then sleeping 30 ms of real time,
     * which is about 10 s virtual and 6 s of sleep. The sleep gives work on other threads time to
     * post results. On timeout it fails and lists every text on screen.
     */
    private fun waitFor(what: String): SemanticsNode {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            windowSemanticsNodes().firstOrNull { what in texts(it) }?.let { return it }
            Thread.sleep(30)
        }
        throw AssertionError("no '$what' in ${windowSemanticsNodes().flatMap(::texts)}")
    }

    /**
     * The matched text may sit on a child of the clickable element, so the walk goes up through
     * parents to the first node with OnClick and invokes it.
     */
    private fun tap(what: String) {
        generateSequence(waitFor(what)) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
    }

    /** The fused rows show with each source's status; another tab chip searches again. */
    @Test fun resultsListAndTabs() {
        // Alpha returns one row and Beta throws with HTTP 429, so each of the two status forms is
        // shown.
        show("solar eclipse", SearchTab.ALL,
            Fixed("Alpha", listOf(AResult("Alpha", "web", "Solar eclipse guide", "https://a.example/eclipse", "solar eclipse facts"))),
            Fixed("Beta", emptyList(), 429))
        waitFor("Solar eclipse guide")
        // Alpha's status line is expected to show a check mark and its row count of 1.
        waitFor("Alpha ✓ 1")
        // Beta's 429 is expected to appear as the rate-limit message, prefixed by the source name.
        waitFor("Beta: Blocked / rate-limited (HTTP 429)")
        // Tapping the Images chip is expected to change the state's tab and, on the new tab, to
        // offer a Retry control.
        tap("Images")
        assertEquals(SearchTab.IMAGES, vm.state.value.searchTab)
        waitFor("Retry")
    }

    /** Jobs: the filters dialog applies a picked region; Clear all drops it. */
    @Test fun jobFiltersDialog() {
        // The provider returns no rows, so only the filter controls are exercised.
        show("engineer", SearchTab.JOBS, Fixed("Board", emptyList()))
        tap("Filters")
        tap("Europe")
        tap("Apply")
        // The picked region is stored as a single encoded entry in the state's jobFilters set.
        assertEquals(setOf(JobFilters.encode("region", "Europe")), vm.state.value.jobFilters)
        tap("✕ Clear all")
        assertTrue(vm.state.value.jobFilters.isEmpty())
    }
}
