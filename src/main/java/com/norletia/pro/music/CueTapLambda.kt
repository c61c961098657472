/*
 * Calls MusicEngine.cueTap with the index captured when this callback was built.
 */
package com.norletia.pro.music

internal class CueTapLambda(private val i: Int) : () -> Unit {
  override fun invoke() {
    MusicEngine.cueTap(i)
  }
}
