/*
 * Sort key that puts directories first, since false orders before true.
 */
package com.norletia.pro.filedrop

internal object FileDropDirsFirst : (FileDrop.Item) -> Comparable<*> {
    override fun invoke(it: FileDrop.Item) = !it.dir
}
