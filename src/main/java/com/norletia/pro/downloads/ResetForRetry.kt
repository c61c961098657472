/*
 * Clears an item's error and leaves every other field, including status, unchanged.
 */
package com.norletia.pro.downloads

object ResetForRetry : (DlItem) -> DlItem { override fun invoke(it: DlItem) = it.copy(error = null) }
