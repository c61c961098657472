package com.norletia.pro.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the VPN card is shown. */
object VpnUi { var open by mutableStateOf(false) }
