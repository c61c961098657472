/*
 * Sorts directories before plain files by comparing negated isDirectory values, because false
 * orders before true.
 */
package com.norletia.pro.mirror

import java.io.File
import java.util.Comparator

/** Puts folders before files. */
class FileDirComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) =
        compareValues(!(a as File).isDirectory, !(b as File).isDirectory)
}
