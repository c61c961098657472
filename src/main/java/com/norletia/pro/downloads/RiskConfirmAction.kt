package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Download anyway, after the risk warning was accepted — continues
 *  into the download through the same tail function. */
internal class RiskConfirmAction(
    private val askRiskState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val ctx: Context,
    private val req: DownloadPrompt.Request,
    private val onStarted: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The warning is closed before runAnyway runs, so it is gone even if the download then
        // fails.
        askRiskState.value = false
        // No selection index is passed here, only the name state.
        runAnyway(
            scope, busyState, errorState, ctx,
            req, onStarted, onDismiss, nameState,
        )
    }
}
