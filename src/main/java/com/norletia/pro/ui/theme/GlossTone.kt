package com.norletia.pro.ui.theme

/**
 * The material tone of a gloss surface; selects the fill, glow colour and
 * layer strengths used by [glossSurface].
 */
enum class GlossTone { Glass, Frost, Accent, Metal }
