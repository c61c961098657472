package com.norletia.pro.browser

import kotlinx.coroutines.flow.update

/** Turns the app's full-screen mode on or off (the holo viewer restores it after a tap left it). */
fun BrowserViewModel.setFullScreen(on: Boolean) { _state.update { it.copy(fullScreen = on) } }
