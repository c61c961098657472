package com.norletia.pro.nextgen

/** Result callback of TrackedPricesPanel's notification permission request (a no-op). */
private object TrackedPricesNotifPermission : (Boolean) -> Unit {
    /**
     * The grant result is ignored; a denial changes nothing here.
     */
    override fun invoke(p1: Boolean) {}
}
