/*
 * Renders one aspect option as menu text, prefixed with a check mark when it equals the shared
 * aspect state, so the current choice is marked.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MediaPlayerAspectItemText(
    private val option: PlayerMath.Aspect,
    private val aspect: MutableState<PlayerMath.Aspect>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (option == aspect.value) "✓ ${option.label}" else option.label)
    }
}
