/*
 * Runs the same two steps for one engine: onSelect receives its id first, then onDismiss runs.
 */
package com.norletia.pro.ui.components

import com.norletia.pro.data.model.SearchEngine

internal class SelectChildAndDismiss(
    private val onSelect: (String) -> Unit,
    private val eng: SearchEngine,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(eng.id)
        onDismiss()
    }
}
