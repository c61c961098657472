package com.norletia.pro.downloads

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Selects an option and resets the error to the request's blocked reason. */
private class SelectionChangeHandler(
    private val req: DownloadPrompt.Request,
    private val sel: MutableIntState,
    private val error: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        sel.intValue = i
        // This clears any earlier failure message, but a blocked reason stays visible after
        // reselecting.
        error.value = req.blockedReason
    }
}
