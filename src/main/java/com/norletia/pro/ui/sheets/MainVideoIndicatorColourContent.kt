/*
 * Draws the button-colour section of a column: a heading, rows of preset swatches, and a "Choose…"
 * button. Each swatch compares its own value with custom to pick its ring style, and a tap writes
 * the new colour through VideoButtonColor.set. Because the ring is derived from custom on each
 * composition, the highlight moves only when the caller passes in a new custom value. The
 * "Choose…" button only raises pickerState and leaves the rest to whoever observes it.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.media.VideoButtonColor
import com.norletia.pro.ui.theme.Frost

/**
 * 颜色网格：每行 6 个预设色块，外加一个自定义颜色按钮。
 */
internal class MainVideoIndicatorColourContent(
    private val custom: Long,
    private val context: android.content.Context,
    private val pickerState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            "Button colour",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = Frost.popInk,
        )
        // chunked(6) leaves the last row short when the preset count is not a multiple of six: 14
        // presets give rows of 6, 6 and 2.
        VideoButtonColor.PRESETS.chunked(6).forEach { rowColors ->
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowColors.forEach { argb ->
                    val argbValue = argb.toLong()
                    // The selected swatch is the one whose value equals custom exactly. It gets a
                    // 2.5 dp blue ring, and every other swatch gets a 1 dp faint dark ring. If
                    // custom matches no preset, no swatch is ringed, and duplicate presets would
                    // both be ringed.
                    Box(
                        Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color(argbValue.toInt()))
                            .border(
                                width = if (argbValue == custom) 2.5.dp else 1.dp,
                                color = if (argbValue == custom) Color(0xFF1E88E5) else Color(0x33000000),
                                shape = CircleShape,
                            )
                            .clickable {
                                // The choice is saved and applied through VideoButtonColor, whose state
                                // recolours the buttons and moves the ring.
                                VideoButtonColor.set(context, argbValue)
                            }
                    )
                }
            }
        }
        // This only sets pickerState to true; nothing in this class sets it back to false, so the
        // owner of that state has to reset it.
        TextButton(
            onClick = { pickerState.value = true },
            modifier = Modifier.padding(horizontal = 4.dp),
        ) { Text("Choose…", maxLines = 1) }
    }
}
