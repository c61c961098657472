/*
 * Calls AutoSleep.enter with the SCREEN_OFF reason when the screen-off broadcast arrives. A null
 * intent or any other action does nothing.
 */
package com.norletia.pro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.norletia.pro.keepalive.AutoSleep

/** Enters auto-sleep on the ACTION_SCREEN_OFF broadcast. */
class ScreenOffReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context?, i: Intent?) {
        if (i?.action == Intent.ACTION_SCREEN_OFF) AutoSleep.enter(AutoSleep.Why.SCREEN_OFF)
    }
}
