/*
 * Same as NullContentType: ignores its argument and always returns null.
 */
package com.norletia.pro.extensions

internal object NullContentType2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
