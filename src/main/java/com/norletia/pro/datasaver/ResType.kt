package com.norletia.pro.datasaver

/** The coarse resource classes Data Saver tells apart. */
enum class ResType { IMAGE, MEDIA, FONT, OTHER }
