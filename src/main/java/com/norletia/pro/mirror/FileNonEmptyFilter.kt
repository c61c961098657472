/*
 * Keeps only regular files holding at least one byte.
 */
package com.norletia.pro.mirror

import java.io.File

internal object FileNonEmptyFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile && file.length() > 0
}
