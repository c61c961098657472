package com.norletia.pro.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Cast SDK options. We use the Default Media Receiver (app id
 * "CC1AD845").
 */
class NorletiaCastOptionsProvider : OptionsProvider {
    /**
     * The receiver application id set here decides which receiver app a Cast session launches on
     * the device.
     */
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()

    /**
     * Null means no session providers are added beyond the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
