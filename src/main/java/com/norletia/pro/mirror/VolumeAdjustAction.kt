/*
 * Toggles mute on the music stream and shows the system volume panel.
 */
package com.norletia.pro.mirror

import android.media.AudioManager

internal class VolumeAdjustAction(private val audio: AudioManager) : () -> Unit { override fun invoke() { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI) } }
