/*
 * Compose dispose result that undoes the intro's window changes: on API 28 and above it restores
 * the cutout mode saved in oldMode, then shows the status bars and passes the window to
 * SystemNav.hide tagged "intro-end". A null window does nothing, and any error is swallowed.
 */
package com.norletia.pro.intro

import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.norletia.pro.ui.system.SystemNav
import kotlin.jvm.internal.Ref

class WindowRestoreEffect(private val w: android.view.Window?, private val oldMode: Ref.IntRef) : DisposableEffectResult {
                    override fun dispose() {
                        try {
                            w?.let { ww ->
                                if (Build.VERSION.SDK_INT >= 28) { val lp = ww.attributes; lp.layoutInDisplayCutoutMode = oldMode.element; ww.attributes = lp }
                                WindowCompat.getInsetsController(ww, ww.decorView).show(WindowInsetsCompat.Type.statusBars())
                                SystemNav.hide(ww, "intro-end")
                            }
                        } catch (_: Throwable) {}
                    }
                }
