/*
 * Keeps only regular files, so directory walks skip folders and other entries.
 */
package com.norletia.pro.mirror

import java.io.File

internal object FileIsFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
