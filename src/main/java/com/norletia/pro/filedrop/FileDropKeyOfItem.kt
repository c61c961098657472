/*
 * Wraps FileDrop.key as a function object for places that expect an item key selector.
 */
package com.norletia.pro.filedrop

internal class FileDropKeyOfItem : (FileDrop.Item) -> Any { override fun invoke(it: FileDrop.Item): Any = FileDrop.key(it) }
