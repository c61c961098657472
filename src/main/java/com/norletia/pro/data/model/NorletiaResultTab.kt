package com.norletia.pro.data.model

/**
 * Which results tab is active when the search page loads.
 */
enum class NorletiaResultTab {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries().
     */
    AI,
    ALL,
    IMAGES,
    VIDEOS,
}
