package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.media.PlayerQuality

/** Plays the selected quality: the player page routes it back into the
 *  mounted viewer; everywhere else it opens the player with the whole
 *  quality ladder attached. */
internal class PlayAction(
    private val req: DownloadPrompt.Request,
    private val play: DownloadPrompt.PlayTarget,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val selState: MutableIntState,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        try {
            // On the player page: route the pick back into the mounted
            // viewer instead of opening a second player underneath it.
            val host = DownloadPrompt.takeIf { req.host == "player" }
            // If no switch callback is registered, the player page falls through and opens a new
            // player, as anywhere else.
            host?.playerSwitch?.let { sw ->
                sw(play.url, play.audioUrl)
                onDismiss()
                return
            }
            // Everywhere else: open the player with the whole ladder.
            val option = req.options.getOrNull(selState.intValue)
            // Every option becomes a player quality, not just the picked one. An out-of-range
            // selection leaves the option null, so no user agent is sent and the title comes from
            // the name: "clip.mp4" gives "clip", and a name without a dot is kept whole.
            MediaPlayerActivity.start(
                ctx, play.url,
                // A non-blank user agent on the option keeps the page title;
                // otherwise the file name without extension, or the title
                // when that is blank.
                title = (if (!option?.userAgent.isNullOrBlank()) req.title
                    else nameState.value.substringBeforeLast('.'))
                    .ifBlank { req.title },
                canDownload = req.blockedReason == null && !req.restricted,
                referer = req.referer ?: req.pageUrl,
                audioUrl = play.audioUrl,
                sources = PlayerQuality.fromOptions(req.options),
                userAgent = option?.userAgent?.takeIf { it.isNotBlank() },
            )
            onDismiss()
        } catch (t: Throwable) {
            errorState.value = "Can't play: " + (t.message ?: t.javaClass.simpleName)
        }
    }
}
