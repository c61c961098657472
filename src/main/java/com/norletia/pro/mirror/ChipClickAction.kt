/*
 * Wraps a chip click callback and forwards each call to it.
 */
package com.norletia.pro.mirror

internal class ChipClickAction(private val on: () -> Unit) : () -> Unit { override fun invoke() = on() }
