package com.norletia.pro.mirror

import java.io.File
import java.util.Comparator

/** Orders files by name, ignoring case. */
class FileNameComparator<T> : Comparator<Any?> {
    /**
     * Both arguments must be File; "Readme" and "readme" compare equal.
     */
    override fun compare(a: Any?, b: Any?) = compareValues((a as File).name.lowercase(), (b as File).name.lowercase())
}
