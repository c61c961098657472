/*
 * Behaves the same as OpenQuickActionsFromCard, opening the quick-actions panel via NextGen.open.
 */
package com.norletia.pro.nextgen

internal object OpenQuickActionsFromRow : () -> Unit {
    override fun invoke() {
        NextGen.open(NextGen.Panel.QUICK_ACTIONS)
    }
}
