package com.norletia.pro.ui.theme

/**
 * What the external popup window paints behind its tiles.
 *  - TRANSPARENT: nothing.
 *  - BLUR:        a frosted blue-grey veil, over a real blur where supported.
 *  - COLOR:       a solid colour wash at the chosen strength.
 *  - TEXTURE:     a tinted texture pattern.
 *  - IMAGE:       the user's own picture as the backdrop.
 */
enum class GlassBgMode(val label: String) {
    /**
     * The label is the text shown to the user; preferences store the constant name, so renaming a
     * constant loses a saved choice.
     */
    TRANSPARENT("Transparent"), BLUR("Blur"), COLOR("Solid colour"), TEXTURE("Texture"), IMAGE("Image")
}
