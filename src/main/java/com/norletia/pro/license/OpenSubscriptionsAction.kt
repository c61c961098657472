/*
 * Zero-argument callback that calls openPlaySubscriptions with the stored context.
 */
package com.norletia.pro.license

import android.content.Context

internal class OpenSubscriptionsAction(
        private val ctx: Context,
) : () -> Unit {
    override fun invoke() = openPlaySubscriptions(ctx)
}
