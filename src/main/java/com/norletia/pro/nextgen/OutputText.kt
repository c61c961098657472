/*
 * Shows the panel's output as a styled, scrollable card. It reads output.value during composition,
 * so new text recomposes it.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Output card Text (@Composable). */
internal class OutputText(private val output: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Modifier order matters here. heightIn caps the card at 360dp, and verticalScroll lets
        // longer text scroll inside it. clip comes before background so the white fill at 85%
        // alpha gets the 12dp rounded corners. padding comes last so the fill extends under the
        // 12dp inset around the text.
        Text(
            output.value, color = PanelInk, fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState())
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.85f))
                .padding(12.dp)
        )
    }
}
