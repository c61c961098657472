/*
 * Toggles one platform id in a hidden-id set held in Compose state, then saves that set.
 */
package com.norletia.pro.ott

import android.content.Context
import androidx.compose.runtime.MutableState

/** Toggle a platform's hidden flag and persist the set. */
class OttHubScreenHiddenToggle(
    private val isHidden: Boolean,
    private val p: OttHub.Platform,
    private val ctx: Context,
    private val hiddenState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // When isHidden is true p.id is removed, otherwise it is added; set semantics keep
        // duplicates out.
        hiddenState.value =
            if (isHidden) hiddenState.value - p.id else hiddenState.value + p.id
        OttHub.saveHidden(ctx, hiddenState.value)
    }
}
