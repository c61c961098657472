/*
 * Builds the activity's Compose tree: a full-screen navy Surface holding a Box whose children are
 * layered in order, with later children drawn above earlier ones. Keyboard-provided content sits
 * at the bottom, followed by the floating player overlay, the progress strip, the intro overlay
 * and the gates. Intro visibility is local remembered state. When the overlay calls back, that
 * state flips to false, which unblocks onboarding and the default-browser prompt. PiP player
 * events are routed back to the activity's methods.
 */
package com.norletia.pro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norletia.pro.intro.Intro
import com.norletia.pro.intro.IntroOverlay
import com.norletia.pro.keyboard.ProvideNxtKb
import com.norletia.pro.media.PipStream
import com.norletia.pro.onboard.Onboarding
import com.norletia.pro.ui.theme.NorletiaColors

/** The activity's root content: keyboard provider, PiP overlay, progress
 * strip and the intro/onboarding/license gates. */
internal class OnCreateSurfaceContent(
    private val activity: MainActivity,
    private val showIntro: Boolean,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Surface(Modifier.fillMaxSize(), color = NorletiaColors.navy) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                ProvideNxtKb { NxtKbContent(activity)() }
                // Global floating player overlay
                PipStream.Overlay(
                    onReady = activity::pipMedia3Ready,
                    onFirstFrame = {},
                    onFailed = activity::pipMedia3Done,
                    onAbandon = activity::pipMedia3Abandoned,
                )
                // floating progress strip above the navigation bar
                com.norletia.pro.ui.components.ProgressStrip(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .navigationBarsPadding().padding(bottom = 64.dp),
                )
                // remember keeps the flag across recompositions. Seeding it from Intro.running
                // keeps the overlay up when an intro is already marked running, even if showIntro
                // is false.
                var intro by remember { mutableStateOf(showIntro || Intro.running) }
                if (intro) {
                    // Marks the intro as running for other readers of Intro.running on every
                    // composition while the overlay is shown.
                    Intro.running = true
                    IntroOverlay { intro = false }
                }
                // Gets the same flag, so onboarding can tell when the intro still covers the
                // screen.
                Onboarding(introRunning = intro)
                com.norletia.pro.license.LicenseGate()
                com.norletia.pro.license.HomeBanner.Gate()
                com.norletia.pro.license.Remote.Gate()
                // Ready only once the intro is dismissed and OnboardState.finished is true.
                com.norletia.pro.settings.DefaultBrowser.AutoAsk(
                    ready = !intro && com.norletia.pro.onboard.OnboardState.finished,
                )
            }
        }
    }
}
