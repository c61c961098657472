/*
 * Adapts an index-and-item key function to the index-only form.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
