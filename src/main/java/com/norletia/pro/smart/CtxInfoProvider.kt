/*
 * Provider that always returns a triple of three false values.
 */
package com.norletia.pro.smart

object CtxInfoProvider : () -> Triple<Boolean, Boolean, Boolean> { override fun invoke(): Triple<Boolean, Boolean, Boolean> = Triple(false, false, false) }
