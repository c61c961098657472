/*
 * Content-type function that gives every item a null content type.
 */
package com.norletia.pro.extensions

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
