/*
 * Runs the coffee purchase through Billing with the held activity, skipping it when the activity
 * is null.
 */
package com.norletia.pro.license

import android.app.Activity

internal class BuyCoffeeAction(
        private val act: Activity?,
) : () -> Unit {
    override fun invoke() {
        act?.let { Billing.buyCoffee(it) }
    }
}
