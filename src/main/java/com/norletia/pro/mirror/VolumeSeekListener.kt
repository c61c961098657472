package com.norletia.pro.mirror

import android.media.AudioManager
import android.widget.SeekBar

/** Sets the media volume when the user drags the slider. */
internal class VolumeSeekListener(private val audio: AudioManager) : SeekBar.OnSeekBarChangeListener {
    /**
     * Only user drags change the volume; progress is passed as the stream index and failures are
     * ignored.
     */
    override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) { if (u) try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0) } catch (t: Throwable) {} }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
