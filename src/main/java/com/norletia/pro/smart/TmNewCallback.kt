/*
 * Invokes the given callback immediately with null as its only result.
 */
package com.norletia.pro.smart

object TmNewCallback : ((String?) -> Unit) -> Unit { override fun invoke(p1: (String?) -> Unit) { p1.invoke(null) } }
