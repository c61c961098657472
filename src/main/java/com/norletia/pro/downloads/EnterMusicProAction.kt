package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.music.WebMusicPro

/** Music Pro: enters Music Pro for the current page, or reports that the
 *  video's page has to be opened first. */
internal class EnterMusicProAction(
    private val ctx: Context,
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        try {
            val started = WebMusicPro.enterPro(ctx)
            // On false or on a throw the prompt stays open, so the message is visible to the user.
            if (started) onDismiss()
            else errorState.value = "Open the video's page first"
        } catch (t: Throwable) {
            errorState.value =
                "Can't start Music Pro: " + (t.message ?: t.javaClass.simpleName)
        }
    }
}
