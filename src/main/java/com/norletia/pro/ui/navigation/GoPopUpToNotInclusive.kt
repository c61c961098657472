/*
 * Pop-up-to setting that keeps the target destination on the stack.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.PopUpToBuilder

private object GoPopUpToNotInclusive : (PopUpToBuilder) -> Unit by ({
    it.inclusive = false
})
