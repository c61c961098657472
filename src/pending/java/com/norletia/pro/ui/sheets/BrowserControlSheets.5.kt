package com.norletia.pro.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

@Composable
fun BlockAreaBar(state: BrowserUiState, vm: BrowserViewModel, modifier: Modifier = Modifier) {
    // Nothing is drawn unless block-area mode is on, so callers can place this bar
    // unconditionally.
    if (!state.blockAreaMode) return
    Row(
        modifier = modifier
            .padding(10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xF0222428))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight with fill = false lets a long label shrink and wrap instead of pushing the three
        // buttons off the row. The count suffix appears only when it is above zero, e.g. 3 gives
        // "Tap an area to hide it · 3 hidden".
        Text(
            text = "Tap an area to hide it" + if (state.blockAreaCount > 0) " · ${state.blockAreaCount} hidden" else "",
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f, fill = false)
        )
        TextButton(onClick = { vm.undoLastBlockArea() }) { Text("Undo") }
        TextButton(onClick = { vm.resetBlockAreaForSite() }) { Text("Reset") }
        // Done toggles the mode rather than setting it off directly.
        TextButton(onClick = { vm.toggleBlockArea() }) { Text("Done") }
    }
}

/** Currently renders nothing. */
@Composable
fun MainVideoIndicator(state: BrowserUiState, vm: BrowserViewModel) {
}

private fun mainVideoIndicatorFlag3(state: MutableState<Boolean>): Boolean = state.value
private fun mainVideoIndicatorFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun mainVideoIndicatorFlag7(state: MutableState<Boolean>): Boolean = state.value
private fun mainVideoIndicatorFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }
