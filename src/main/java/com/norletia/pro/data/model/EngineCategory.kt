package com.norletia.pro.data.model

/**
 * Display tier for a [SearchEngine].
 */
enum class EngineCategory { POPULAR, REGIONAL, SPECIALIST, OTHER }
