package com.norletia.pro.radio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Whether the radio screen is open.
internal object RadioUi { var open by mutableStateOf(false) }
