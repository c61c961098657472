package com.norletia.pro.nextgen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.home.QuickActionIcon
import com.norletia.pro.ui.menu.MenuIconTile
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.glossSurface

/**
 * The opt-in is required because combinedClickable is an experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun QuickActionsRow(onColor: Color) {
    // Driven by the user's saved order/hidden prefs.
    val allowed = QuickAction.ordered(NextGen.quickOrder, NextGen.quickHidden)
    val rowShape = RoundedCornerShape(18.dp)
    // Modifier order matters: glossSurface sits before horizontalScroll, so the frosted background
    // stays put while the content scrolls, and the padding after it scrolls with the tiles.
    Row(
        Modifier.fillMaxWidth()
            .glossSurface(rowShape, GlossTone.Frost, radius = 4.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tiles follow the order of allowed. A tap made while NextGen.dispatch is null is silently
        // dropped by the safe call.
        allowed.forEach { qa ->
            Column(
                Modifier.width(62.dp)
                    .clip(RoundedCornerShape(12.dp))
                    // Tap dispatches the action; long-press has its own handler.
                    .combinedClickable(
                        onClick = { NextGen.dispatch?.invoke(qa) },
                        onLongClick = { NextGen.quickActionsRowLongClick() },
                    )
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Size 40 matches the Edit tile's icon, so all icons line up along the top.
                QuickActionIcon(qa, sizeDp = 40)
                Spacer(Modifier.height(4.dp))
                // One ellipsized line keeps long labels inside the fixed 62dp tile width, so every
                // tile has the same height.
                Text(qa.label, color = onColor, fontSize = 10.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center)
            }
        }
        // Trailing Edit tile.
        Column(
            Modifier.width(52.dp)
                .clickable { NextGen.quickActionsRowEditClick() }
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The Edit tile is always drawn after the loop, so it stays reachable even when
            // allowed is empty.
            MenuIconTile(Icons.Default.Edit, "Edit", 40, tooltipKey = "home:EDIT")
            Spacer(Modifier.height(4.dp))
            Text("Edit", color = onColor, fontSize = 10.sp)
        }
    }
}

private fun weatherSetupDialogLambda77(state: MutableState<String>, s: String) {
    state.value = s

}

private fun weatherSetupDialogLambda83(state: MutableState<String>, s: String) {
    state.value = s

}

private fun clockPlaceLambda21(state: State<Weather.Place?>): Weather.Place? {
    return state.value

}

private fun clockPlaceLambda22(state: State<String>): String {
    return state.value
}

/**
 * A null argument clears the stored alert.
 */
private fun homeClockWeatherLambda39(state: MutableState<WeatherAlerts.Alert?>, it: WeatherAlerts.Alert?) {
    state.value = it

}

/**
 * A null argument clears the stored result.
 */
private fun homeClockWeatherLambda42(state: MutableState<WeatherRepo.Result?>, it: WeatherRepo.Result?) {
    state.value = it

}

private fun homeClockWeatherLambda49(state: State<Weather.Place?>): Weather.Place? {
    return state.value

}
