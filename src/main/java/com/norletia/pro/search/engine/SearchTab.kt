/*
 * Search tabs with display labels. MORE is replaced by a planned tab when the session has a More
 * entry.
 */
package com.norletia.pro.search.engine

enum class SearchTab(val label: String) {
    ALL("All"),
    AI("AI"),
    WEB("Web"),
    JOBS("Jobs"),
    IMAGES("Images"),
    VIDEOS("Videos"),
    SHORTS("Shorts"),
    NEWS("News"),
    MAPS("Maps"),
    SHOPPING("Shopping"),
    WIKIPEDIA("Wikipedia"),
    COMMUNITIES("Communities"),
    LATEST("Latest"),
    MORE("More")
}
