/*
 * Function object that stops a VideoView's playback and swallows any thrown error.
 */
package com.norletia.pro.intro

import android.widget.VideoView

private object StopVideo : (VideoView) -> Unit {
            override fun invoke(it: VideoView) = try { it.stopPlayback() } catch (_: Throwable) {}
        }
