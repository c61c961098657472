package com.norletia.pro.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ai.AiRouter
import com.norletia.pro.ui.overlay.GlassPopup
import com.norletia.pro.ui.theme.NorletiaColors

@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    val ink = GlassPopup.ink
    // Clip comes before background and clickable, so the gradient and ripple stay rounded. Padding
    // comes last, so the padded area is clickable too.
    Text(
        text = label,
        color = ink,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            // Tinted vertical gradient with a thin white outline.
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xF7FFFFFF),  // top
                        Color(0xF0E8F6F9),  // bottom
                    ),
                ),
            )
            .border(
                width = 1.dp,
                color = Color.White,
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    )
}

// AI answering-mode control: one chip per AiRouter.Mode. The selection
// is persisted through AiRouter.setMode.
@Composable
private fun AiModeRow() {
    val context = LocalContext.current
    // Read only when this row enters composition. After that the chips follow the local state, so
    // a mode changed elsewhere while the row is shown does not appear here.
    var mode by remember { mutableStateOf(AiRouter.mode(context)) }
    Text(
        text = "Answering AI",
        color = NorletiaColors.onCard,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
    ) {
        // Chips appear in the declaration order of AiRouter.Mode.
        AiRouter.Mode.values().forEach { option ->
            FilterChip(
                selected = mode == option,
                onClick = {
                    mode = option
                    AiRouter.setMode(context, option)
                },
                label = { Text(option.label) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
    }
    // Re-evaluated whenever a chip click changes mode and recomposes this row, so the summary
    // follows the selection.
    Text(
        text = "${AiRouter.describe(context)}.",
        color = NorletiaColors.textMuted,
        fontSize = 12.sp,
    )
}
