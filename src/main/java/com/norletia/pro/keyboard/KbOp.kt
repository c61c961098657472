/*
 * Sealed set of edit operations: insert text, delete n, backspace, enter and move.
 */
package com.norletia.pro.keyboard

sealed class KbOp {
    data class Insert(val text: String) : KbOp()
    data class Delete(val n: Int) : KbOp()
    object Backspace : KbOp()
    object Enter : KbOp()
    data class Move(val by: Int) : KbOp()
}
