/*
 * Looks a key up in index.catBy, falling back to the key itself.
 */
package com.norletia.pro.aviantv

class CategoryLabel(private val index: Index?) : (String) -> CharSequence {
    override fun invoke(key: String) = index?.catBy?.get(key) ?: key
}
