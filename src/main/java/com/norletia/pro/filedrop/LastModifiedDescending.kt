package com.norletia.pro.filedrop

import java.io.File

/** Orders files newest first by last-modified time. */
class LastModifiedDescending : Comparator<File> {
    /**
     * Arguments are swapped so larger, newer timestamps sort first.
     */
    override fun compare(o1: File, o2: File): Int =
        compareValues(o2.lastModified(), o1.lastModified())
}
