/*
 * Builds the editable quick actions list from the shared order and hidden states. Each row's
 * buttons and switch get callbacks holding those same two state objects; the callbacks rewrite the
 * state and save it through NextGen.updateQuick, and the resulting recomposition rebuilds the rows
 * from the new order.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy list content for the quick actions editor: each row shows the action
 * with up/down buttons and a visibility switch.
 */
internal class QuickActionsEditorItems(
    private val order: MutableState<List<QuickAction>>,
    private val hidden: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read once, so the key lambda and the item content index the same list even if order
        // changes while items are being laid out.
        val orderSnap = order.value
        // Keying by enum name lets a row's remembered callbacks travel with its action when it
        // moves, instead of staying at the old position.
        scope.items(orderSnap.size, key = { QuickActionKey(orderSnap[it]) }) { idx ->
            val action = orderSnap[idx]
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(action.emoji, fontSize = 18.sp, modifier = Modifier.width(32.dp))
                Text(action.label, modifier = Modifier.weight(1f))
                // The callback holds the state objects, not their values, so it reads the current
                // order when clicked.
                TextButton(
                    onClick = remember(action) { MoveUpAction(action, order, hidden) },
                    content = { Text("↑") },
                )
                TextButton(
                    onClick = remember(action) { MoveDownAction(action, order, hidden) },
                    content = { Text("↓") },
                )
                // Checked means visible, which is when the action's name is absent from the hidden
                // set.
                Switch(
                    checked = action.name !in hidden.value,
                    onCheckedChange = remember(action) { ToggleHiddenAction(action, hidden, order) },
                )
            }
        }
    }
}
