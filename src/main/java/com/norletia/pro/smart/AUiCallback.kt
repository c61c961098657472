/*
 * Two-boolean callback whose body ignores both arguments and does nothing.
 */
package com.norletia.pro.smart

object AUiCallback : (Boolean, Boolean) -> Unit {
    override fun invoke(a: Boolean, b: Boolean) {}
}
