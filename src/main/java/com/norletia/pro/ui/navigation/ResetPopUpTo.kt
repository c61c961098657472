/*
 * Pop-up-to setting used by ResetToBrowserOptions that pops the target too.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object ResetPopUpTo : (PopUpToBuilder) -> Unit by ({
    it.inclusive = true
})
