/*
 * Draws a lifted menu item as full-screen content, with MenuHoloLift and a centered label below
 * it. It measures the root view to give MenuHoloLift a screen size and wires clear, tap and
 * restore actions over the shared holo state. It fades the label through an alpha action driven by
 * liftK.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel

internal class SoulMenuHoloContent(
    val item: Triple<ImageVector, String, () -> Unit>,
    val lift: HoloLift,
    val reduced: Boolean,
    val liftK: State<Float>,
    val holo: MutableState<HoloLift?>,
    val haptic: HapticFeedback,
    val items: List<Triple<ImageVector, String, () -> Unit>>,
    val ctxU: Application,
    val recent: MutableState<List<String>>,
    val vm: BrowserViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val view = LocalView.current
        // Clamping each side to at least 1 keeps the size non-zero before the root view has a
        // size, e.g. a 0×0 root gives Size(1, 1).
        val screen = Size(view.rootView.width.toFloat().coerceAtLeast(1f), view.rootView.height.toFloat().coerceAtLeast(1f))
        Box(Modifier.fillMaxSize().testTag("menu_holo")) {
            // The clear action is remembered for the whole composition, and the restore action is
            // rebuilt only when lift changes. The tap action is created anew on every
            // recomposition.
            MenuHoloLift(item.first, item.second, lift.from, screen, lift.up, reduced, remember { SoulMenuHoloClearAction(holo) }, SoulMenuHoloTapAction(lift, haptic, holo, items, ctxU, recent, vm), remember(lift) { SoulMenuHoloRestoreAction(lift, holo) })
            // Once lift.up is true, a second line asks for another tap.
            val label = if (lift.up) "${lift.label}\nTap again to open" else lift.label
            val density = LocalDensity.current
            // The label top sits at 36% of the screen height converted to dp, plus 70.dp. On a
            // 2000-pixel root at density 2, that is 360.dp + 70.dp = 430.dp.
            val labelTop = (screen.height * 0.36f).let { with(density) { it.toDp() } }
            // The alpha action is remembered per liftK state, so the same graphicsLayer block is
            // reused across recompositions.
            Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = labelTop + 70.dp).graphicsLayer(remember(liftK) { SoulMenuHoloAlphaAction(liftK) }))
        }
    }
}
