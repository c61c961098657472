/*
 * When the effect is disposed, clears both DownloadPrompt player hooks, so they no longer hold
 * callbacks after this player leaves composition.
 */
package com.norletia.pro.media

import androidx.compose.runtime.DisposableEffectResult
import com.norletia.pro.downloads.DownloadPrompt

class MediaPlayerDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        DownloadPrompt.playerSwitch = null
        DownloadPrompt.playerPause = null
    }
}
