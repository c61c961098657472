/*
 * A no-argument callable that, when invoked, passes the dial intent built from num to launch.
 */
package com.norletia.pro.place

import android.content.Context

internal class DialNumberAction(
    private val num: String,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        launch(ctx, PlaceIntents.dial(num))
    }
}
