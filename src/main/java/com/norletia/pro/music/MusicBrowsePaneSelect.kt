/*
 * An action that marks its group as open by writing it into the shared state.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class MusicBrowsePaneSelect(
    private val group: MusicGroups.Group,
    private val open: MutableState<MusicGroups.Group?>
) : () -> Unit {
    override fun invoke() {
        open.value = group
    }
}
