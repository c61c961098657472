/*
 * Callback taking a nullable Int that ignores it and does nothing.
 */
package com.norletia.pro.smart

object BadgeUiCallback : (Int?) -> Unit { override fun invoke(v: Int?) {} }
