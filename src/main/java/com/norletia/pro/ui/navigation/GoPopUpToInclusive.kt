/*
 * Pop-up-to setting that pops the target destination as well.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.PopUpToBuilder

private object GoPopUpToInclusive : (PopUpToBuilder) -> Unit by ({
    it.inclusive = true
})
