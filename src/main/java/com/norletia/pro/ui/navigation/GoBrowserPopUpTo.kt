/*
 * Pop-up-to setting that also removes the target destination itself.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object GoBrowserPopUpTo : (PopUpToBuilder) -> Unit by ({
    it.inclusive = true
})
