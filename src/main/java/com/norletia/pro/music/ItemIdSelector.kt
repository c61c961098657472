package com.norletia.pro.music

/** Key for each suggestion row: the item's id. */
object ItemIdSelector : (YtRelated.Item) -> Any? {

    /**
     * Keys must be unique; a repeated id makes the lazy list throw.
     */
    override operator fun invoke(it: com.norletia.pro.music.YtRelated.Item): Any? = it.id

}
