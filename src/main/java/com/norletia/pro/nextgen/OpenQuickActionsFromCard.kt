/*
 * Singleton callback that opens the quick-actions panel through NextGen.open.
 */
package com.norletia.pro.nextgen

internal object OpenQuickActionsFromCard : () -> Unit {
    override fun invoke() {
        NextGen.open(NextGen.Panel.QUICK_ACTIONS)
    }
}
