/*
 * Key selector that passes each item to FileDrop.key and returns its result.
 */
package com.norletia.pro.filedrop

internal object ItemKey : (FileDrop.Item) -> Any {
    override fun invoke(it: FileDrop.Item): Any = FileDrop.key(it)
}
