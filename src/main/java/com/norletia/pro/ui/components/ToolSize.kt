package com.norletia.pro.ui.components

/** Tool size presets with their display label and scale factor. */
enum class ToolSize(val label: String, val scale: Float) { S("S", 0.8f), M("M", 1f), L("L", 1.25f) }
