/*
 * Reports whether the captured coroutine context's job is still active, and reports true when the
 * context holds no job.
 */
package com.norletia.pro.downloads

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.isActive

internal class TransferActive(private val scopeCtx: CoroutineContext) : () -> Boolean {
    override fun invoke(): Boolean = scopeCtx.isActive
}
