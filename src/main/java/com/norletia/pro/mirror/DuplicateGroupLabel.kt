/*
 * Formats one duplicate group as its file names joined by " = ", for example a.jpg = b.jpg.
 */
package com.norletia.pro.mirror

import java.io.File

internal object DuplicateGroupLabel : (List<File>) -> CharSequence {
    override fun invoke(group: List<File>): CharSequence = group.joinToString(" = ", transform = FileNameLabel)
}
