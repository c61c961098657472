/*
 * Walks first-start onboarding through Compose semantics. The sign-in step is skipped with its
 * later option, the language step appears, and picking Bengali finishes onboarding and stores the
 * locale. The result is then read back through OnboardState, AppLang and the onboarding
 * preferences file.
 */
package com.norletia.pro.onboard

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class OnboardingTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun nodes(): List<SemanticsNode> { shadowOf(Looper.getMainLooper()).idle(); return windowSemanticsNodes() }
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()
    /**
     * Matches a clickable node either by test tag or by text prefix, so a button can be named
     * either way. first throws if nothing matches, which fails the test.
     */
    private fun tap(text: String) = nodes().first { n -> SemanticsActions.OnClick in n.config &&
        (n.config.getOrNull(SemanticsProperties.TestTag) == text || n.text().startsWith(text)) }.config[SemanticsActions.OnClick].action!!()

    /** First start: sign-in with "Not now", then the language choice, which sets the app locale and finishes onboarding. */
    @Test fun notNowThenLanguageFinishes() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { Onboarding(introRunning = false) }
        assertFalse(OnboardState.finished)
        tap("signin_later")
        assertTrue(nodes().any { it.text() == "Choose your language" })
        // Matched by text prefix, because the node's label starts with the language's own name.
        tap("বাংলা")
        // This extra idle lets the effects of the language tap settle before the assertions read
        // shared state.
        nodes()
        assertTrue(OnboardState.finished && AppLang.chosen(ctx))
        assertEquals("bn", AppLang.tag(ctx))
        // The skip choice is also stored as signin_later in the nxt_onboard preferences. The
        // default false means the key had to be written.
        assertTrue(ctx.getSharedPreferences("nxt_onboard", 0).getBoolean("signin_later", false))
    }
}
