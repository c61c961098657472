package com.norletia.pro.music

/** Names of the music preference stores. */
object MusicPrefsWarm {

    /**
     * Each entry names one separate store, and no name is repeated.
     */
    val NAMES = listOf("music_pro", "music_dj", "norletia_music_web")
}
