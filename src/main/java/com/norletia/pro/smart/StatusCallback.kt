/*
 * Accepts a nullable status string and does nothing with it.
 */
package com.norletia.pro.smart

object StatusCallback : (String?) -> Unit { override fun invoke(st: String?) {} }
