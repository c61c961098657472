package com.norletia.pro.ui.navigation

import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.glossSurface
import com.norletia.pro.voice.SpeechToText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun startVoice(
    speech: SpeechToText?,
    uiState: State<BrowserUiState>,
    viewModel: BrowserViewModel,
) {
    // Without a recognizer, voice input does nothing.
    if (speech == null) return
    speech.start(
        uiState.value.languageCode,
        onResult = { said ->
            val handledAsCommand = viewModel.handleVoiceCommand(said)
            if (!handledAsCommand) {
                // Only non-command speech reaches here, and it fills the address bar before being
                // submitted as a URL or search.
                viewModel.updateAddress(said)
                viewModel.submitAddressOrSearch(said)
            }
        },
        onError = { reason -> viewModel.softStatus(reason) },
    )
}

/** Helper: perform delivery of dropped/picked items to the active webpage input. */
private fun send(
    viewModel: BrowserViewModel,
    rootView: View,
    scope: CoroutineScope,
    uiState: State<BrowserUiState>,
    ctx: Context,
    items: List<FileDrop.Item>,
    px: Float?,
    py: Float?,
) {
    val state = uiState.value
    val wv = viewModel.webViews.peek(state.activeTabId)
    // A WebView can still exist while the home screen covers it, so both cases are refused.
    if (wv == null || state.showHome) {
        viewModel.toast("Open a page with an upload field first")
        return
    }
    val wl = IntArray(2)
    wv.getLocationInWindow(wl)
    val rl = IntArray(2)
    rootView.getLocationInWindow(rl)
    val scale = wv.getScale()
    // Default to the centre of the WebView if no touch point was supplied.
    val rx = (px ?: (wl[0] - rl[0] + wv.width / 2f)) + rl[0]
    val ry = (py ?: (wl[1] - rl[1] + wv.height / 2f)) + rl[1]
    // rx/ry are window coordinates, because px/py are taken relative to rootView and rl adds the
    // root's offset back. Example with no touch point: WebView at window y=200, root at y=100,
    // height 800 gives (200-100+400)+100 = 600, the WebView's centre.
    val (cx, cy) = FileDrop.toCss(rx, ry, wl[0], wl[1], scale)
    // For example, one file shows its own name and three show "3 items".
    val label = if (items.size == 1) items[0].name else "${items.size} items"
    viewModel.toast("Sending $label…")
    // Delivery runs asynchronously, and each status is prefixed with the same label so the
    // messages can be told apart.
    scope.launch {
        FileDrop.deliverAll(ctx, wv, items, cx, cy) { status ->
            viewModel.toast("$label: $status")
        }
    }
}

@Composable
private fun MetalActionPill(label: String, icon: ImageVector, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    val pal = ActiveTrendingTheme.palette
    Row(
        modifier = Modifier
            .glossSurface(shape, GlossTone.Glass, 4.dp, pal.bright.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null description leaves the icon to the text label next to it.
        Icon(icon, null, Modifier.size(14.dp), tint = NorletiaColors.onCard)
        Spacer(Modifier.width(5.dp))
        Text(
            label,
            color = NorletiaColors.onCard,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
