/*
 * Closes the aspect menu by clearing its shared visibility flag.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class MediaPlayerDismissAspectMenu(
    private val showAspectMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showAspectMenu.value = false }
}
