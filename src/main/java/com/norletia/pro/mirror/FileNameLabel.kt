/*
 * Labels a file by its bare name, without the parent path.
 */
package com.norletia.pro.mirror

import java.io.File

internal object FileNameLabel : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = file.name
}
