package com.norletia.pro.search.engine

// ─── Query intent ────────────────────────────────────

data class QueryIntent(
    val primary: SearchCategory,
    val categories: Set<SearchCategory>,
    val freshSensitive: Boolean,
    val isQuestion: Boolean,
    val isLocal: Boolean,
    val isProduct: Boolean,
    val isCode: Boolean,
    val terms: List<String>,
)
