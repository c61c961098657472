/*
 * Compares triples only by their second String, using compareValues; other fields are ignored.
 */
package com.norletia.pro.aviantv

class LanguageSortComparator : Comparator<Triple<String, String, Int>> {
    override fun compare(left: Triple<String, String, Int>, right: Triple<String, String, Int>) = compareValues(left.second, right.second)
}
