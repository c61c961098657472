package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Glass

private val Ink = Color(0xFF1B1F2A)
private val InkMuted = Color(0xFF4A5060)
private val Accent = Color(0xFF0B6BCB)

// ── Text size ────────────────────────────────────────────────────────

@Composable
fun TextSizeSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // Returning early keeps the sheet state out of composition while hidden, so each opening
    // starts with fresh state.
    if (!state.showTextSizeSheet) return
    // The sheet opens fully expanded with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.openTextSizeSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.container,
        contentColor = Glass.ink,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            Text("Text size", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "${state.textZoomPercent}% — applies to all tabs, saved",
                color = InkMuted, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier,
            ) {
                listOf("Small" to 85, "Normal" to 100, "Large" to 125, "XL" to 150).forEach { (name, pct) ->
                    val sel = state.textZoomPercent == pct
                    FilterChip(
                        selected = sel,
                        onClick = { vm.setTextZoom(pct) }, label = { Text(name, color = if (sel) Color.White else Ink) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.Transparent,
                            selectedContainerColor = Accent,
                        ),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
                // The small and large "A" mark the low and high ends of the slider.
                Text("A", color = Ink, fontSize = 12.sp)
                // The slider is continuous across 50 to 200 percent and each move sends a rounded
                // whole percent, so values between presets are possible.
                Slider(
                    value = state.textZoomPercent.toFloat(),
                    onValueChange = { vm.setTextZoom(it.roundToInt()) },
                    valueRange = 50f..200f, steps = 0,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Text("A", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                "The quick brown fox jumps over the lazy dog",
                color = Ink,
                fontSize = (state.textZoomPercent * 15f / 100f).sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
