/*
 * Labels a file as its size in whole MB, then its name; files under 1 MB show 0.
 */
package com.norletia.pro.mirror

import java.io.File

internal object FileSizeLabel : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = ((file.length() shr 20)).toString() + " MB  " + file.name
}
