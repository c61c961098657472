/*
 * Builds key grids as lists of rows of labels. Letter rows come from a language's layout, symbol
 * rows from two fixed pages, and every full grid ends with a shared bottom row. compactRows
 * flattens any page into two rows, and control keys are the marker strings in SPECIAL.
 */
package com.norletia.pro.keyboard

object KbLayouts {

    const val SHIFT = "⇧"; const val BACK = "⌫"; const val SYM = "?123"
    const val ABC = "ABC"; const val LANG = "🌐"; const val SPACE = "␣"
    const val ENTER = "⏎"; const val MORE = "⋯"; const val HIDE = "▾"

    const val PAGES = 3

    /**
     * compactRows filters these out when flattening, then adds control keys back only at the
     * places it chooses.
     */
    val SPECIAL = setOf(SHIFT, BACK, SYM, ABC, LANG, SPACE, ENTER, MORE, HIDE)

    private val sym = listOf(
        "1 2 3 4  5 6 7 8 9 0".split(' ').filter { it.isNotEmpty() },
        "@ # ₹ ৳ _ & - + ( )".split(' ').filter { it.isNotEmpty() },
        listOf(SHIFT) + "* \" ' : ; ! ?".split(' ').filter { it.isNotEmpty() } + BACK,
    )

    private val sym2 = listOf(
        "~ ` | • √ π ÷ × = %".split(' ').filter { it.isNotEmpty() },
        "[ ] { } < > / \\ ^ $".split(' ').filter { it.isNotEmpty() },
        listOf(SHIFT) + "€ £ ¥ © ® ™ …".split(' ').filter { it.isNotEmpty() } + BACK,
    )

    fun letters(lang: KbLang, shift: Boolean): List<List<String>> {
        val L = lang.layout
        val base = (if (shift && L.shiftRows != null) L.shiftRows else L.rows)
            .map { it.split(' ').filter { c -> c.isNotEmpty() } }
        val rows = base.map { row ->
            row.map { k -> if (shift && L.shiftRows == null) k.uppercase(L.locale) else k }
        }
        // Needs at least three layout rows; rows past the third are dropped, and the third gets
        // SHIFT and BACK at its ends.
        return listOf(rows[0], rows[1], listOf(SHIFT) + rows[2] + BACK)
    }

    fun rows(lang: KbLang, shift: Boolean, symbols: Boolean): List<List<String>> {
        val main: List<List<String>> = if (symbols) {
            if (shift) sym2 else sym
        } else {
            letters(lang, shift)
        }
        val last = listOf(if (symbols) ABC else SYM, LANG,
            lang.layout.decimal, SPACE, lang.layout.fullStop, ENTER)
        return main + listOf(last)
    }

    fun compactRows(lang: KbLang, shift: Boolean, page: Int): List<List<String>> {
        // Wraps any page number into 0..2, so -1 becomes 2: page 0 is letters, 1 the first symbol
        // page, 2 the second.
        val p = ((page % PAGES) + PAGES) % PAGES
        val base = rows(lang, shift && p == 0, p > 0).dropLast(1)
        val main = if (p == 2) rows(lang, shift = true, symbols = true).dropLast(1) else base
        val letters = main.flatten().filter { it !in KbLayouts.SPECIAL }
        // Rounds up so the first row takes any odd key; the first symbol page has 27 non-control
        // keys, giving rows of 14 and 13.
        val half = (letters.size + 1) / 2
        return listOf(
            letters.take(half) + BACK,
            listOf(SHIFT) + letters.drop(half) + listOf(
                lang.layout.decimal, lang.layout.fullStop, MORE, LANG, SPACE, ENTER, HIDE),
        )
    }
}
