/*
 * Content-type function that returns null for every input, whatever is passed.
 */
package com.norletia.pro.filedrop

object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
