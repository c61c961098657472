/*
 * Click handler that passes the parent engine's id to onSelect and then calls onDismiss, in that
 * order.
 */
package com.norletia.pro.ui.components

import com.norletia.pro.data.model.SearchEngine

internal class SelectAndDismiss(
    private val onSelect: (String) -> Unit,
    private val parent: SearchEngine,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(parent.id)
        onDismiss()
    }
}
