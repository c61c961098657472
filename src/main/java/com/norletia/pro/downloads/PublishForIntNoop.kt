/*
 * Accepts an Int and discards it, serving as an (Int) -> Unit that does nothing.
 */
package com.norletia.pro.downloads

object PublishForIntNoop : (Int) -> Unit { override fun invoke(v: Int) {} }
