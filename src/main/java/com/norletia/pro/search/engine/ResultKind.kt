/*
 * Buckets a search result can fall into; providers declare which they fill.
 */
package com.norletia.pro.search.engine

enum class ResultKind {
    WEB, NEWS, IMAGE, VIDEO, SHORT, PRODUCT, PLACE, ANSWER,
    CODE, FORUM, BOOK, PAPER, STORE_LINK, JOB
}
