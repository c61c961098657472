package com.norletia.pro.ui.navigation

import com.norletia.pro.shop.ShopsUi

/** SHOP action inside Norletia results. */
internal object OpenShopFromResults : () -> Unit {
    /**
     * Has the same effect as OpenShopFromHome: both set the shop open.
     */
    override fun invoke() { ShopsUi.open = true }
}
