/*
 * Composes WeatherSetupDialog on its own, types a city into it through the SetText semantics
 * action, taps "Get weather", and waits for the dialog's close callback. After it closes, NextGen
 * must have weather enabled and a stored place that starts with the found name followed by "|".
 * NextGen.init runs first so the dialog writes into loaded settings.
 */
package com.norletia.pro.nextgen

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherSetupTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun nodes(): List<SemanticsNode> { shadowOf(Looper.getMainLooper()).idle(); return windowSemanticsNodes() }
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()
    private fun click(text: String) = nodes().first { SemanticsActions.OnClick in it.config && it.text() == text }
        .config[SemanticsActions.OnClick].action!!()

    /** The weather setup dialog finds a typed city (Open-Meteo stand-in) and turns weather on for it. */
    @Test fun weatherSetupWithTypedCity() {
        NextGen.init(ctx)
        var closed = false
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { WeatherSetupDialog { closed = true } }
        // The first node offering SetText is taken to be the city field.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("miami"))
        click("Get weather")
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds against the real clock because the lookup may finish off the
        // main thread. Each pass idles the looper so the close callback can run.
        while (!closed && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(closed && NextGen.weatherEnabled)
        // The stored place is used as the failure message.
        assertTrue(NextGen.weatherPlace, NextGen.weatherPlace.startsWith("Miami, Florida, US|"))
    }
}
