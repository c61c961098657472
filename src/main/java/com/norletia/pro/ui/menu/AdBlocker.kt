package com.norletia.pro.ui.menu

import androidx.compose.runtime.mutableStateOf

/** The ad blocker's on/off as the menu's Shield badge shows it; null until the browser state is read. */
internal object AdBlocker {
    val ENABLED = mutableStateOf<Boolean?>(null)
}
