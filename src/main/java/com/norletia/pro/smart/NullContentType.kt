/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.norletia.pro.smart

public object NullContentType : Function1<Any?, Void?> {
 override fun invoke(it: Any?) = null
}
