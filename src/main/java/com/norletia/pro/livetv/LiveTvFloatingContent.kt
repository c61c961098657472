/*
 * Fills the box it is placed in with a light surface and draws the live TV screen inside it. All
 * thirteen constructor values are passed through unchanged. The filter, pick and view states are
 * the same instances the creator holds, so changes made by the screen are seen by the creator.
 */
package com.norletia.pro.livetv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable

internal class LiveTvFloatingContent(
    private val list: List<LiveTv.Channel>,
    private val allCount: Int,
    private val pending: Int,
    private val idx: LiveTv.Index,
    private val onDismiss: () -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
    private val filterState: androidx.compose.runtime.MutableState<LiveTv.Filter>,
    private val pickState: androidx.compose.runtime.MutableState<Pick?>,
    private val stState: androidx.compose.runtime.State<LiveTv.Load>,
    private val viewState: androidx.compose.runtime.MutableState<LiveTv.View>,
    private val checkingState: androidx.compose.runtime.State<Int>,
    private val favsState: androidx.compose.runtime.State<Set<String>>,
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: androidx.compose.foundation.layout.BoxScope) {
        androidx.compose.material3.Surface(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            color = androidx.compose.ui.graphics.Color(0xFFF6F8FC)
        ) {
            // Arguments are positional, so their order must match the parameters of
            // LiveTvScreenContent; swapping two values of the same type, such as two states, would
            // still compile.
            LiveTvScreenContent(
                list, allCount, pending, idx, onDismiss, scope, ctx,
                filterState, pickState, stState, viewState, checkingState, favsState
            )
        }
    }
}
