package com.norletia.pro.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.GlassPopup

@Composable
private fun Shortcut(icon: ImageVector, label: String, styleKey: String = label,
                     size: Int = 36, selected: Boolean = false, onClick: () -> Unit) {
    // Remembered so the pressed state survives recomposition. The same source is passed to
    // IconButton and the tile so the tile can draw its pressed look.
    val ipress = remember { MutableInteractionSource() }
    val pressed by ipress.collectIsPressedAsState()
    // A selected shortcut gets a cyan circular ring.
    IconButton(onClick = onClick,
        interactionSource = ipress,
        modifier = if (selected) Modifier.border(2.dp,
                    Color(0xFF00E5FF), CircleShape)
                  else Modifier) {
        MenuIconTile(
            icon = icon,
            description = label,
            size = size,
            styleKey = styleKey,
            pressed = pressed
        )
    }
}

/* ---- shared menu palette / helpers ---- */
// Ink comes from GlassPopup.
@Composable
internal fun menuInk()         = GlassPopup.Ink
@Composable
internal fun menuInkMuted()    = GlassPopup.InkMuted
/**
 * Clipping comes first so the gradient fills only the shape. The hairline is drawn after the white
 * rim, so it sits on top.
 */
internal fun Modifier.menuGlass(shape: Shape): Modifier = this
    .clip(shape)
    // translucent white vertical gradient
    .background(Brush.verticalGradient(listOf(
        Color(0xF7FFFFFF),
        Color(0xF0E6F6FA),
    )))
    // bright-white rim plus a faint hairline
    .border(1.5.dp, Color.White, shape)
    .border(0.8.dp, GlassPopup.Hair, shape)
/**
 * The chip is clipped before its background so the fill follows the shape.
 */
internal fun Modifier.menuChip(shape: Shape): Modifier = this
    .clip(shape)
    .background(Color(0xF2FFFFFF))
    .border(1.2.dp, Color(0x996CC9D5), shape)

// Turn-off confirmation for the feature named in MenuOn.confirm; shows nothing when it is null.
@Composable
fun MenuTurnOffDialog(vm: BrowserViewModel) {
    val mode = MenuOn.confirm ?: return
    val context = LocalContext.current
    // Dismiss requests are ignored, so only the two buttons close the dialog by clearing
    // MenuOn.confirm. The confirm button reads MenuOn.confirm again at click time rather than
    // using mode. "adblock" turns off whichever blocker is active, and any value other than
    // "adblock" or "painter" goes to activateNuAgent.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = {
            when (MenuOn.confirm) { "adblock" -> if (vm.enableAdBlock) vm.toggleAdBlock() else vm.toggleUBlock()
                          "painter" -> vm.togglePainter(); else -> vm.activateNuAgent(); }
            MenuOn.confirm = null }, modifier = Modifier.testTag("turnoff_ok")) { Text("Turn off") } },
        dismissButton = { TextButton(onClick = { MenuOn.confirm = null }) { Text("Keep on") } },
        title = { Text("Turn off $mode?") },
        text = { Text("Are you sure you want to turn it off?") },
    )
}
