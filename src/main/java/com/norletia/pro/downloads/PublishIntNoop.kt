/*
 * Accepts an Int and discards it, serving as an (Int) -> Unit that does nothing.
 */
package com.norletia.pro.downloads

object PublishIntNoop : (Int) -> Unit { override fun invoke(v: Int) {} }
