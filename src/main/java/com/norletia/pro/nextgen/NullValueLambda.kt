/*
 * Function object that ignores its argument and always returns null.
 */
package com.norletia.pro.nextgen

object NullValueLambda : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
