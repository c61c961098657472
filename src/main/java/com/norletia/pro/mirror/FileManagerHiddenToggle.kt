/*
 * Flips the shared show-hidden flag and redraws both panes, 0 then 1, so they stay consistent.
 */
package com.norletia.pro.mirror

import kotlin.jvm.internal.Ref

internal class FileManagerHiddenToggle(
    private val showHidden: BooleanArray,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        showHidden[0] = !showHidden[0]
        refresh.element(0); refresh.element(1)
    }
}
