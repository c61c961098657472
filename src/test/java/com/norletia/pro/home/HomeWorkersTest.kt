package com.norletia.pro.home

import android.app.Application
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.close
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.norletia.pro.data.prefs.AppPreferences
import com.norletia.pro.ui.theme.TrendingPalettes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class HomeWorkersTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(ctx)

    /**
     * Runs [worker] through a WorkManager of its own (in-memory work database, as androidx.work.testing builds
     * it; that library is not on the class path), so no instance is left behind; the stored trending line is
     * put back after (DataStore outlives the test).
     */
    private fun run(worker: Class<out ListenableWorker>, check: suspend () -> Unit) = runBlocking {
        val was = listOf(prefs.trendingTopic.first(), prefs.trendingSummary.first(), prefs.trendingThemeId.first(), prefs.themeShuffleQueue.first())
        val config = Configuration.Builder().setDefaultProcessName(ctx.packageName).build()
        val wm = TestWorkManagerImpl(ctx, config, WorkManagerTaskExecutor(config.taskExecutor))
        try {
            val req = OneTimeWorkRequest.from(worker)
            wm.enqueue(req)
            var info: WorkInfo? = null
            for (i in 0 until 600) {
                shadowOf(Looper.getMainLooper()).idle()
                info = wm.getWorkInfoById(req.id).get()
                if (info?.state?.isFinished == true) break
                Thread.sleep(25)
            }
            assertEquals(WorkInfo.State.SUCCEEDED, info?.state)
            check()
        } finally {
            wm.close()
            prefs.setTrending(was[0], was[1], was[2]); prefs.setThemeShuffleQueue(was[3])
        }
    }

    @Test
    fun workersWriteTheThemeAndTrendingLineTheHomeReads() {
        run(TrendingThemeWorker::class.java) {
            val id = prefs.trendingThemeId.first()
            val ev = TrendingFeed.eventForTheme(id)
            assertEquals(ev.topic, prefs.trendingTopic.first())
            assertEquals(ev.summary, prefs.trendingSummary.first())
            // The id came off the head of a fresh shuffle queue; the rest of it is stored.
            val queue = prefs.themeShuffleQueue.first().split(',')
            assertTrue(id in TrendingPalettes.premiumCycle.map { it.id } && id !in queue && queue.isNotEmpty())
        }
        val ev = TrendingFeed.current()
        run(HighlightsWorker::class.java) {
            assertEquals(ev.themeId, prefs.trendingThemeId.first())
            assertEquals(ev.topic, prefs.trendingTopic.first())
            // The newest three stories with a picture from the news feeds (stand-in), then the first one's title.
            assertEquals("Global stock markets rally as central ba · Scientists map the deepest part of the o · " +
                "WHO warns of rising measles cases in Eur | Global stock markets rally as central banks signal rate cuts",
                prefs.trendingSummary.first())
        }
    }
}
