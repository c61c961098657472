/*
 * Keys a browse row by joining the current kind's name with the group's name, ignoring the index.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class MusicBrowsePaneKey(private val kind: MutableState<MusicGroups.Kind>) : (Int, MusicGroups.Group) -> Any {
    override fun invoke(index: Int, group: MusicGroups.Group): Any =
        kind.value.name + group.name
}
