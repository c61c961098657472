/*
 * Parameterless callback object that calls NxtKb.move with -1, one step left.
 */
package com.norletia.pro.keyboard

object MoveLeft : () -> Unit {
    override fun invoke() = NxtKb.move(-1)
}
