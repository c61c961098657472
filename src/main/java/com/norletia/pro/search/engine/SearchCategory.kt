/*
 * Search categories, each paired with a readable label that can differ from the constant name, as
 * LOCAL carries Local / Places and AI_QUESTION carries AI question.
 */
package com.norletia.pro.search.engine

enum class SearchCategory(val label: String) {
    GENERAL("General"), NEWS("News"), IMAGE("Image"), VIDEO("Video"),
    SHORTS("Shorts"), SHOPPING("Shopping"), PRODUCT("Product"),
    LOCAL("Local / Places"), MAPS("Maps"), RESTAURANT("Restaurant"), HOTEL("Hotel"),
    JOB("Job"), MOVIE("Movie"), MUSIC("Music"), PODCAST("Podcast"), BOOK("Book"),
    RESEARCH("Research"), ACADEMIC("Academic"), PDF("PDF"), DOCUMENT("Document"),
    CODE("Code"), GITHUB("GitHub"), FORUM("Forum"), REDDIT("Reddit"), SOCIAL("Social"),
    TRENDING("Trending"), LATEST("Latest"), COMPARISON("Comparison"),
    CALCULATOR("Calculator"), TRANSLATION("Translation"), EXPLANATION("Explanation"),
    AI_QUESTION("AI question")
}
