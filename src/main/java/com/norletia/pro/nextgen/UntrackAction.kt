/*
 * Removes the given tracked entry from PriceTracker by its id when invoked.
 */
package com.norletia.pro.nextgen

internal class UntrackAction(private val ctx: android.content.Context, private val t: com.norletia.pro.shop.TrackedPrice) :
        () -> Unit {
    override fun invoke() {
        com.norletia.pro.shop.PriceTracker.untrack(ctx, t.id)
    }
}
