package com.norletia.pro.ui.theme

/**
 * Texture patterns for the TEXTURE background mode. Only the pattern;
 * the hue comes from GlassTint.
 */
enum class GlassTexture(val label: String) {
    /**
     * Stored by constant name; a renamed constant makes a saved choice fall back to FROST_GRAIN.
     */
    NOISE("Noise"), FROST_GRAIN("Frost grain"), LINEN("Linen"),
    DOTS("Dots"), GRID("Grid"), DIAGONAL("Diagonal")
}
