package com.norletia.pro.data.model

/**
 * Type taxonomy for the search engine catalogue, assigned by the
 * classifier in [EngineTypes]. [label] is the display name of each type.
 */
enum class EngineType(val label: String) {
    /**
     * label is the display text. The generated fallback blurb in EngineBlurbs reuses it, e.g.
     * "Code & Dev source.".
     */
    ENGINE("Search Engines"),
    AI("AI"),
    SHOPPING("Shopping"),
    NEWS("News"),
    IMAGE("Images"),
    VIDEO("Videos"),
    SOCIAL("Social"),
    ACADEMIC("Academic"),
    MAPS("Maps & Travel"),
    JOBS("Jobs"),
    CODE("Code & Dev"),
    REFERENCE("Reference & Books"),
    MUSIC("Music & Audio"),
    FINANCE("Finance"),
    OTHER("Other"),
}
