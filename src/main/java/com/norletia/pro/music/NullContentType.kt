package com.norletia.pro.music

/** Content type for every suggestion row: none. */
object NullContentType : (Any?) -> Void? {

    /**
     * Null puts every row in one shared content type for reuse.
     */
    override operator fun invoke(o: Any?): Void? = null

}
