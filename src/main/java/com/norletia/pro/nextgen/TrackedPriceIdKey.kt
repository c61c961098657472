/*
 * A key function that gives each tracked price its id as the key.
 */
package com.norletia.pro.nextgen

internal object TrackedPriceIdKey : (com.norletia.pro.shop.TrackedPrice) -> Any {
    override fun invoke(it: com.norletia.pro.shop.TrackedPrice) = it.id
}
