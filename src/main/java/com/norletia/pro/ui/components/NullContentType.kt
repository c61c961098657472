/*
 * A content-type function that returns null for every item, so all items share the same null type.
 */
package com.norletia.pro.ui.components


internal object NullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(ct: Any?): Nothing? {
        return null
    }

}
