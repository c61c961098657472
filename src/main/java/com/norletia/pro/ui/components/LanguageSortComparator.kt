/*
 * Orders languages by each lowercased name with its first country appended (nothing if none), so
 * identical names fall back to country order.
 */
package com.norletia.pro.ui.components

import com.norletia.pro.data.model.WorldLanguage

internal class LanguageSortComparator: Comparator<WorldLanguage> {
    override fun compare(a: WorldLanguage, b: WorldLanguage): Int {
        return compareValues(
            (a.name.lowercase() + a.countries.firstOrNull().orEmpty()),
            (b.name.lowercase() + b.countries.firstOrNull().orEmpty())
        )
    }
}
