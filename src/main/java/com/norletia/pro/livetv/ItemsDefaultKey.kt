/*
 * A key function that returns null for every item passed in.
 */
package com.norletia.pro.livetv

object ItemsDefaultKey : Function1<Any, Void?> {
    override fun invoke(it: Any): Nothing? = null
}
