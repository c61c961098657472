package com.norletia.pro.editor

/**
 * Click action for a palette swatch: passes the swatch colour to [onSelect].
 */
internal class PaletteColorAction(
    private val onSelect: (Int) -> Unit,
    private val color: Long,
) : Function0<Unit> {
    /**
     * toInt keeps the low 32 bits, so an 0xAARRGGBB Long becomes the matching ARGB Int.
     */
    override fun invoke() { onSelect(color.toInt()) }
}
