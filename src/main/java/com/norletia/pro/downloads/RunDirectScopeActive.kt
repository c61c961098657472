/*
 * Answers whether the captured coroutine context is still active; a context with no Job counts as
 * active.
 */
package com.norletia.pro.downloads

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.isActive

internal class RunDirectScopeActive(private val scopeCtx: CoroutineContext) : () -> Boolean {
    override fun invoke(): Boolean = scopeCtx.isActive
}
