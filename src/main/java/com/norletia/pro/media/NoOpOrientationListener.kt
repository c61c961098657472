/*
 * Orientation callback that does nothing, usable wherever a listener is required.
 */
package com.norletia.pro.media

private object NoOpOrientationListener : (PlayerMath.Orientation) -> Unit {
    override fun invoke(orientation: PlayerMath.Orientation) = Unit
}
