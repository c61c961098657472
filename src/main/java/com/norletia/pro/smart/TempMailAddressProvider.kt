/*
 * Temp mail address provider that always returns null.
 */
package com.norletia.pro.smart

object TempMailAddressProvider : () -> String? { override fun invoke(): String? = null }
