/*
 * Orders files by length, largest first, by comparing b's length before a's.
 */
package com.norletia.pro.mirror

import java.io.File
import java.util.Comparator

internal class FileSizeDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(((b as File).length()), (a as File).length())
}
