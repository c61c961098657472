package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material.icons.filled.BrightnessLow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Glass

private val Ink = Color(0xFF1B1F2A)
private val InkMuted = Color(0xFF4A5060)

// Brightness bottom sheet: header, window brightness slider and system brightness switch.
@Composable
fun BrightnessSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // Nothing is composed while hidden. Dismissing clears the flag through the view model, which
    // removes the sheet.
    if (!state.showBrightnessSheet) return
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.openBrightnessSheet(false) },
        sheetState = sheetState,
        containerColor = Glass.Container,
        contentColor = Glass.Ink,
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp).navigationBarsPadding()) {
            Text("Brightness", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A negative window brightness means the system brightness is followed.
            val following = state.windowBrightness < 0f
            // toInt truncates, so 0.375 shows as 37% and 0.999 as 99%.
            Text(
                if (following) "Following system brightness" else "App brightness ${(state.windowBrightness * 100).toInt()}%",
                color = InkMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.BrightnessLow, null, tint = InkMuted)
                // A negative brightness lies outside the slider range, so the thumb rests at the
                // midpoint while following. The slider never yields less than 0.02, so dragging
                // cannot select "follow system"; only the switch can.
                Slider(
                    value = if (following) 0.5f else state.windowBrightness,
                    onValueChange = { vm.setWindowBrightness(it) },
                    valueRange = 0.02f..1f,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Icon(Icons.Default.BrightnessHigh, null, tint = InkMuted)
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Use system brightness", color = Ink, modifier = Modifier.weight(1f))
                // Checked state comes from the brightness sign, not a separate flag, so it always
                // matches the label above.
                Switch(checked = following, onCheckedChange = { vm.setUseSystemBrightness(it) })
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
