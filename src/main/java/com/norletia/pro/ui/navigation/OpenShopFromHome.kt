package com.norletia.pro.ui.navigation

import com.norletia.pro.shop.ShopsUi

/** SHOP action bound into the home screen. */
internal object OpenShopFromHome : () -> Unit {
    /**
     * Only ever sets open to true, so repeated calls keep the shop open.
     */
    override fun invoke() { ShopsUi.open = true }
}
