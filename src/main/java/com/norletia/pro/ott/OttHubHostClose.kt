package com.norletia.pro.ott

/** Close the hub from the host panel. */
object OttHubHostClose : () -> Unit {
    /**
     * Sets the flag to false, so repeated calls leave it false.
     */
    override fun invoke() { OttHub.open = false }
}
