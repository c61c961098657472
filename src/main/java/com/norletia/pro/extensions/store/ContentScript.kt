package com.norletia.pro.extensions.store

/** One content_scripts entry. */
data class ContentScript(
    val matches: List<String>,
    val excludeMatches: List<String>,
    val js: List<String>,
    val css: List<String>,
    val runAt: String,
    val allFrames: Boolean,
)
