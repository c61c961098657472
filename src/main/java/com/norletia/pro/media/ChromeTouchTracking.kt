/*
 * Stamps chromeTouchAt with the current uptime on every pointer event, read in the Initial pass
 * without consuming, so children still receive it; loops until cancelled.
 */
package com.norletia.pro.media

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackChromeTouch(chromeTouchAt: MutableLongState) {
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        chromeTouchAt.longValue = SystemClock.uptimeMillis()
    }
}
