package com.norletia.pro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.Icon

internal object EnginePickerSearchIcon {
  @Composable
  operator fun invoke() {
    // Fixed at 18 dp, unlike PlainSearchIcon, which leaves the search icon's size to the
    // Icon defaults.
    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(18.dp))
  }
}
