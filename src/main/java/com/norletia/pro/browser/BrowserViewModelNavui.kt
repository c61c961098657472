package com.norletia.pro.browser

import kotlinx.coroutines.flow.update

/** Closes the info dialog (an empty title hides it). */
fun BrowserViewModel.dismissInfoDialog() = _state.update { it.copy(infoDialogTitle = "", infoDialogBody = "") }
