package com.norletia.pro.nextgen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Home clock drawn with a vertical silver gradient. The main digits are large;
 * the remaining part, when present, is shown smaller beside them with the same
 * gradient.
 */
@Composable
private fun SilverClockDigits(onImage: Boolean) {
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Refresh the time, then sleep until the next whole second.
    LaunchedEffect(Unit) { while (true) { now.value = System.currentTimeMillis(); delay(1_000L - (now.value % 1_000L)) } }
    val parts = ClockFormat.time(now.value, NextGen.clock24)
    val (mainText, secText) = SilverClock.split(parts)
    // Both texts build their brush from this same list, so their colours stay matched.
    val ramp = SilverClock.ramp(onImage)

    Row(
        modifier = Modifier.testTag("home_clock_silver"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = mainText,
            style = androidx.compose.ui.text.TextStyle(
                brush = Brush.verticalGradient(ramp.map { Color(it) }),
                shadow = Shadow(
                    color = Color(0x55000000.toInt()),
                    offset = Offset(0f, 2f), blurRadius = 6f,
                ),
                fontSize = 46.sp,
                fontWeight = FontWeight.Thin,
                letterSpacing = 2.sp,
            ),
        )
        if (secText.isNotEmpty()) {
            // With bottom alignment, the 9.dp bottom padding lifts the small text above the main
            // digits' baseline area.
            Text(
                text = secText,
                modifier = Modifier.padding(start = 4.dp, bottom = 9.dp),
                style = androidx.compose.ui.text.TextStyle(
                    brush = Brush.verticalGradient(ramp.map { Color(it) }),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = 1.sp,
                ),
            )
        }
    }
}

@Composable
private fun ClockDigits(color: Color, white: Boolean, glowTint: Color) {
    // remember keeps the time across recompositions, and the effect keyed on Unit starts once and
    // is cancelled when this leaves the composition.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Refresh the time, then sleep until the next whole second.
    LaunchedEffect(Unit) {
        while (true) {
            now.value = System.currentTimeMillis()
            // The remainder is 0..999, so the delay is 1..1000 ms and never zero. For example, at
            // ...250 ms it sleeps 750 ms, so ticks land on whole seconds.
            delay(1_000L - (now.value % 1_000L))
        }
    }
    // This is reread on every recomposition, and each tick causes one, so a format change shows by
    // the next second.
    val fmt = NextGen.clock24
    val text = ClockFormat.time(now.value, fmt)
    FloatingText(text, color, white, glowTint, androidx.compose.ui.text.TextStyle(
        fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        letterSpacing = 1.sp,
    ))
}
