/*
 * A shared listener for Long values that does nothing.
 */
package com.norletia.pro.holo

private object NoOpLongListener : (Long) -> Unit { override fun invoke(p1: Long) {} }
