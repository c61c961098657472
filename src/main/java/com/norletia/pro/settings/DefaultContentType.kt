/*
 * A function object that returns null for whatever item it is given.
 */
package com.norletia.pro.settings

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
