/*
 * Orders Country values by name ascending; compareValues ranks a null name first.
 */
package com.norletia.pro.aviantv

import kotlin.comparisons.compareValues

private class CountryByNameComparator : Comparator<Country> {
    override fun compare(o1: Country, o2: Country) = compareValues(o1.name, o2.name)
}
