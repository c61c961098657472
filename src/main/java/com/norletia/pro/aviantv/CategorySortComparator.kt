/*
 * Orders triples by their second String alone; first and third never matter.
 */
package com.norletia.pro.aviantv

class CategorySortComparator : Comparator<Triple<String, String, Int>> {
    override fun compare(left: Triple<String, String, Int>, right: Triple<String, String, Int>) = compareValues(left.second, right.second)
}
