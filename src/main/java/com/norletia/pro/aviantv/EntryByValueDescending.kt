/*
 * Sorts string-to-Int map entries by value descending, because the second entry's value is
 * compared first.
 */
package com.norletia.pro.aviantv

import kotlin.comparisons.compareValues

private class EntryByValueDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>) = compareValues(b.value, a.value)
}
