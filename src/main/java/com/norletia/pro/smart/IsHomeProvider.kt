/*
 * Boolean provider whose invoke always answers false, whatever the state.
 */
package com.norletia.pro.smart

object IsHomeProvider : () -> Boolean { override fun invoke(): Boolean = false }
