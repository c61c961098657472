package com.norletia.pro.ott

import android.content.Context
import androidx.compose.runtime.MutableState

/** Move a platform one slot down and persist the order. */
class OttHubScreenMoveDown(
    private val p: OttHub.Platform,
    private val ctx: Context,
    private val orderState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Step 1 moves the id one position toward the list end.
        orderState.value = OttHub.move(orderState.value, p.id, 1)
        // Saves the updated order right after each move.
        OttHub.saveOrder(ctx, orderState.value)
    }
}
