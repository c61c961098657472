/*
 * Drop callback that reads the state's current lambda on every call, so a replaced lambda is used
 * without rebuilding this forwarder.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.State

class CurDropForwarder(
    private val curDropState: State<(List<FileDrop.Item>, Float, Float) -> Unit>
) : (List<FileDrop.Item>, Float, Float) -> Unit {
    override fun invoke(items: List<FileDrop.Item>, x: Float, y: Float) {
        curDropState.value.invoke(items, x, y)
    }
}
