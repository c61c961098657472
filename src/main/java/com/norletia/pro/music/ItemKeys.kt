/*
 * Turns a per-track key function into an index-based lookup over the item list.
 */
package com.norletia.pro.music

private class ItemKeys(private val key: (Int, Track) -> Any, private val items: List<Track>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
