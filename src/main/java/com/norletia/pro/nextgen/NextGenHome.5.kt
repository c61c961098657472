package com.norletia.pro.nextgen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.DateFormat
import java.util.Date

/**
 * Formats epoch milliseconds as short date and time in the default locale and time zone.
 */
private fun alertTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
// Currently draws nothing; the colors are accepted but not used.
@Composable
fun HomeWeather(onColor: Color, mutedColor: Color) {
}
