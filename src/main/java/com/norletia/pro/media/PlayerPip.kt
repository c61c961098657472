package com.norletia.pro.media

/** Picture-in-picture policy: enter PiP on leave (API 26-30 manual) only while
 *  actually playing and never when the Activity is finishing. */
object PlayerPip {
    /**
     * Outside API 26..30 this always returns false, whatever the playback state.
     */
    fun enterOnLeave(sdk: Int, playing: Boolean, finishing: Boolean): Boolean =
        sdk in 26..30 && playing && !finishing
}
