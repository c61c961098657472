package com.norletia.pro.ui.sheets

import com.norletia.pro.media.VideoSource

/** A single download option: a video source with its display label and size text. */
internal data class DlOption(
    val source: VideoSource,
    val label: String,
    val sizeText: String,   // human-readable file size
)
