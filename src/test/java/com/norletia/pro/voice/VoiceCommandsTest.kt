/*
 * Tests voice commands in two ways. One run goes end to end: the VOICE quick action starts
 * Robolectric's speech recognizer shadow, a result is injected, and the active tab's URL is
 * checked. Direct parse cases cover going back, downloads, opening a site, searching and an
 * unknown site, in English and Bangla.
 */
package com.norletia.pro.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.QuickAction
import com.norletia.pro.nextgen.runQuickAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoiceCommandsTest {
    /** The voice quick action listens, and a spoken Bangla "open YouTube" opens the site. */
    @Test fun spokenCommandFromTheVoiceActionOpensTheSite() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The recognizer needs microphone permission and an installed RecognitionService, and both
        // are supplied here.
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(act.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech.example"; name = "Recognizer" } })
        val vm = BrowserViewModel(act.application)
        runQuickAction(QuickAction.VOICE, vm, act)
        // Lets the quick action create its recognizer and start listening before a result is
        // injected.
        shadowOf(Looper.getMainLooper()).idle()
        // Delivers one phrase as the recognizer's result list.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("ইউটিউব খোলো")) })
        shadowOf(Looper.getMainLooper()).idle()
        // trimEnd lets the check pass whether or not the URL ends with a slash.
        assertEquals("https://m.youtube.com", vm.state.value.tab.url.trimEnd('/'))
    }

    @Test fun parseRules() {
        // Trailing punctuation such as "!" does not stop the match.
        assertEquals(VoiceCommand.GoBack, VoiceCommands.parse("Go back!"))
        assertEquals(VoiceCommand.OpenDownloads, VoiceCommands.parse("open downloads"))
        assertEquals(VoiceCommand.OpenDownloads, VoiceCommands.parse("ডাউনলোড দেখাও"))
        assertEquals(VoiceCommand.OpenSite("example.org", "https://example.org"), VoiceCommands.parse("open example.org"))
        assertEquals(VoiceCommand.Search("cats"), VoiceCommands.parse("search for cats"))
        assertEquals(VoiceCommand.Search("বিড়াল"), VoiceCommands.parse("বিড়াল সার্চ করো"))
        // No command at all, rather than a search or a site.
        assertNull(VoiceCommands.parse("open nowhere"))
    }
}
