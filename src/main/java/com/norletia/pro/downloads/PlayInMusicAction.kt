package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.music.MusicActivity
import com.norletia.pro.music.MusicEngine

/** "Play in Music Pro" on a media card: streams the audio (or the
 *  playable URL) and opens the panel. */
internal class PlayInMusicAction(
    private val req: DownloadPrompt.Request,
    private val ctx: Context,
    private val play: DownloadPrompt.PlayTarget,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        try {
            // On the player page, pause the viewer first.
            if (req.host == "player") DownloadPrompt.playerPause?.invoke()
            // The audio URL wins over the playable URL when present. "clip.mp4" is titled "clip";
            // ".mp4" leaves a blank name, so the page title is used.
            MusicEngine.playStream(
                ctx, play.audioUrl ?: play.url,
                nameState.value.substringBeforeLast('.')
                    .ifBlank { req.title },
                referer = req.referer ?: req.pageUrl,
            )
            // The panel opens only after playStream returns; a throw skips it and keeps the prompt
            // open.
            MusicActivity.start(ctx, showVisualizer = true)
            onDismiss()
        } catch (t: Throwable) {
            errorState.value =
                "Can't play in Music Pro: " + (t.message ?: t.javaClass.simpleName)
        }
    }
}
