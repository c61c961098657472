/*
 * Maps a list position to a key by applying the key function to the item at that index.
 */
package com.norletia.pro.aviando

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
            override fun invoke(p1: Int): Any {
                return key(items[p1])
            }
        }
