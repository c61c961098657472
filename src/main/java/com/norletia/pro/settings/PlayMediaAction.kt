package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.media.MediaPlayerActivity

/** Opens [item] in the in-app player. */
internal class PlayMediaAction(
    private val scope: ColumnScope,
    private val menu: MutableState<Boolean>,
    private val context: Context,
    private val item: DlItem,
    private val onToast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Closing first keeps the menu shut whether or not playback starts.
        menu.value = false
        // Hand the player the same Referer/UA the download used.
        // On failure the user is told so instead of the menu silently closing.
        runCatching {
            // A blank audioUrl is passed as null rather than an empty string.
            MediaPlayerActivity.start(
                context, item.url, item.fileName, false,
                referer = item.referer, audioUrl = item.audioUrl.takeIf { it.isNotBlank() }, userAgent = item.userAgent,
            )
        }.onFailure { onToast("Couldn't start playback") }
    }
}
