/*
 * Returns a callback that sets the pick-source flag to true.
 */
package com.norletia.pro.editor

fun pickSourceAction(pickSrc: androidx.compose.runtime.MutableState<Boolean>): () -> Unit = { pickSrc.value = true }
