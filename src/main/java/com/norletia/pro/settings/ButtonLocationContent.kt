/*
 * Draws the translate-button settings. The first row shows the current button location and sets
 * the shared showLoc flag when tapped. The second row shows the current button color as a circular
 * swatch and advances the color through the view model when tapped. Both rows read from the state
 * passed in, so they update only when a new state is supplied.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

private class ButtonLocationContent(
  private val state: BrowserUiState,
  private val valueBlue: Color,
  private val showLoc: MutableState<Boolean>,
  private val vm: BrowserViewModel,
) {
  @Composable
  operator fun invoke(settingsCard: ColumnScope) {
    // remember keeps the same LocationOpenAction across recompositions; because showLoc is a
    // MutableState, that one instance still writes the live flag.
    SettingsRow("Button location", state.translateBtnLocation, valueBlue, remember { LocationOpenAction(showLoc) })
    Divider(color = Color(4292927712L))
    // clickable comes before padding, so the tap target includes the 16dp padding around the label
    // and swatch.
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = CycleColorAction(vm)).padding(16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) takes the spare width, pushing the swatch to the row's end.
      Text(text = "Button color", modifier = Modifier.weight(1f), color = Color(4279308561L))
      Box(
          modifier =
            Modifier.size(24.dp)
                .clip(CircleShape)
                .background(Color(state.translateBtnColor))
                .border(1.dp, Color.DarkGray, CircleShape),
      )
    }
  }
}
