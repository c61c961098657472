/*
 * Polls whether the captured context is active; a context without a Job counts as active.
 */
package com.norletia.pro.downloads

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.isActive

internal class IsScopeActive(private val scopeCtx: CoroutineContext) : () -> Boolean {
    override fun invoke(): Boolean = scopeCtx.isActive
}
