/*
 * Builds a VideoView that plays the bundled intro clip from the app's raw resources and calls
 * finish when playback completes, fails, or a touch ends. Playback starts only once the player is
 * prepared, muted first when Intro.soundAllowed rejects the current ringer mode.
 */
package com.norletia.pro.intro

import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.widget.VideoView
import android.net.Uri
import com.norletia.pro.R

internal class VideoViewFactory(private val finish: () -> Unit) : (Context) -> VideoView {
            override fun invoke(c: Context): VideoView {
                val v = VideoView(c)
                v.setVideoURI(Uri.parse("android." + "resource://" + c.packageName + "/" + R.raw.intro_video))
                v.setOnPreparedListener { mp ->
                    try {
                        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        if (!Intro.soundAllowed(am.ringerMode)) mp.setVolume(0f, 0f)
                    } catch (_: Throwable) {}
                    v.start()
                }
                v.setOnCompletionListener { finish() }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                v.setOnErrorListener { _, _, _ -> finish(); true }
                // Returning true consumes every touch, so taps never reach views underneath.
                v.setOnTouchListener { _, ev -> if (ev.action == MotionEvent.ACTION_UP) finish(); true }
                return v
            }
        }
