/*
 * Calls Billing.restore, then sets Billing.message to a checking notice.
 */
package com.norletia.pro.license

internal object RestorePurchasesAction : () -> Unit {
    override fun invoke() {
        Billing.restore()
        Billing.message = "Checking Google Play for your subscription\u2026"
    }
}
