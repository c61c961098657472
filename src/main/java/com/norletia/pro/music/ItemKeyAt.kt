package com.norletia.pro.music

/** Key of the item at an index, as the lazy list asks for it. */
class ItemKeyAt(

    private val key: (Any?) -> Any?,

    private val items: List<*>,

) : (Int) -> Any? {

    /**
     * An index outside items throws; the stored list is read on each call.
     */
    override operator fun invoke(i: Int): Any? = key(items[i])

}
