package com.norletia.pro.mirror

import java.io.File
import java.util.Comparator

/**
 * Arguments are swapped in compareValues for descending order; equal sizes compare 0.
 */
class FileSizeDescComparator<T> : Comparator<Any?> {
    /** Orders files by size, largest first. */
    override fun compare(a: Any?, b: Any?) = compareValues((b as File).length(), (a as File).length())
}
