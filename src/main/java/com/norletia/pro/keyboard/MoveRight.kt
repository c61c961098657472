/*
 * Parameterless callback object that calls NxtKb.move with 1, one step right.
 */
package com.norletia.pro.keyboard

object MoveRight : () -> Unit {
    override fun invoke() = NxtKb.move(1)
}
