/*
 * A no-argument callable that dials the phone number read from facts.phone at the moment it is
 * invoked.
 */
package com.norletia.pro.place

import android.content.Context

internal class DialPhoneAction(
    private val facts: PlaceInfo.Facts,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        launch(ctx, PlaceIntents.dial(facts.phone))
    }
}
