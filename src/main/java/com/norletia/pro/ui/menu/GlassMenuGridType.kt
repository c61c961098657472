/*
 * Reports null for every item after indexing into the list.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridType(
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
