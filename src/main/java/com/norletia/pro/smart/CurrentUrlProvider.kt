/*
 * Provider for a current URL that always returns null.
 */
package com.norletia.pro.smart

object CurrentUrlProvider : () -> String? { override fun invoke(): String? = null }
