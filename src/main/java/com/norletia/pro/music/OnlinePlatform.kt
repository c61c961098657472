package com.norletia.pro.music

/** An online music platform with its address and display color. */
data class OnlinePlatform(val name: String, val url: String, val color: Long)
