/*
 * Forwards each drop to whatever callback curDrop holds at call time, so a remembered instance
 * still sees later updates.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.State

internal class FileDropCurDropInvoker(private val curDrop: State<(List<FileDrop.Item>, Float, Float) -> Unit>) : (List<FileDrop.Item>, Float, Float) -> Unit {
    override fun invoke(l: List<FileDrop.Item>, f: Float, f1: Float): Unit = curDrop.value(l, f, f1)
}
