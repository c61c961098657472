package com.norletia.pro.browser

/**
 * Maps onTrimMemory levels to how many extra tabs to keep and whether to release caches.
 */
object TrimPolicy {

    /** Extra tabs allowed to stay; null = no change at this level. */
    fun keepExtra(level: Int, inBackground: Boolean): Int? = when {
        level >= 15 -> 0
        level >= 10 -> if (inBackground) 0 else 1
        level >= 5 -> if (inBackground) 0 else 2
        else -> null
    }

    /** Whether caches should be released at this level. */
    fun releaseCaches(level: Int) = level >= 10
}
