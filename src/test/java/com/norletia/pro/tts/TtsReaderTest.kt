/*
 * Drives read-aloud through BrowserViewModel against Robolectric's shadow speech engine and checks
 * the chunking rules of TtsReader.split. The first test gives the state pending text, starts
 * reading and fires the engine's init callback by hand. It then steps through the chunks with
 * next, previous, resume and pause, reading the spoken list and the index back after each step.
 */
package com.norletia.pro.tts

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.pauseReading
import com.norletia.pro.browser.resumeReading
import com.norletia.pro.browser.startReading
import com.norletia.pro.browser.ttsNext
import com.norletia.pro.browser.ttsPrevious
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TtsReaderTest {
    /**
     * Runs every task queued on the main looper, so queued speech and state updates take effect
     * before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Forty words plus a period; with the 350-character limit seen in splitRules, two of these
     * can't share a chunk.
     */
    private val sentence = "Word ".repeat(40).trim() + ". "  // 200 characters: two don't fit in one chunk

    /** Read aloud speaks the page text chunk by chunk; next, pause and resume move through it. */
    @Test fun pageIsReadInChunksWithNextPauseResume() {
        val vm = BrowserViewModel(RuntimeEnvironment.getApplication())
        vm._state.update { it.copy(pendingTtsText = sentence.repeat(3)) }
        vm.startReading()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not call the init listener itself, so reporting SUCCESS here is
        // what starts the reading.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        val spoken = shadowOf(engine).spokenTextList
        assertEquals(3, spoken.size)
        assertEquals(3, vm.state.value.ttsTotal)
        assertFalse(vm.state.value.ttsSpeaking)
        // After the end the text is kept: next moves to chunk 2, previous back, resume reads from there.
        vm.ttsNext(); vm.ttsNext(); vm.ttsPrevious()
        assertEquals(1, vm.state.value.ttsIndex)
        vm.resumeReading()
        vm.pauseReading()
        assertTrue(vm.state.value.ttsPaused)
        idle()
        // Resume spoke chunk 1 once before the pause, which makes four utterances, and pausing
        // left the index at 1.
        assertEquals(4, shadowOf(engine).spokenTextList.size)
        assertEquals(1, vm.state.value.ttsIndex)
    }

    @Test fun splitRules() {
        assertEquals(listOf("এক। দুই।"), TtsReader.split("এক।   দুই।"))
        assertEquals(2, TtsReader.split(sentence.repeat(2)).size)
        // Text with no break is cut every 350 characters, so 800 characters give chunks of 350,
        // 350 and 100.
        assertEquals(listOf(350, 350, 100), TtsReader.split("a".repeat(800)).map { it.length })
        assertEquals(emptyList<String>(), TtsReader.split("  \n "))
    }
}
