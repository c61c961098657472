/*
 * Orders Named items by name ascending, so a name "Alpha" sorts before "Beta".
 */
package com.norletia.pro.aviantv

import kotlin.comparisons.compareValues

private class NamedNameComparator3 : Comparator<Named> {
    override fun compare(o1: Named, o2: Named) = compareValues(o1.name, o2.name)
}
