// Stand-in for App Check's Play Integrity provider (com.google.firebase:firebase-appcheck-playintegrity), which no
// registry here serves. Play Integrity needs the Play store, which this machine lacks, so every token request fails.
package com.google.firebase.appcheck.playintegrity

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    override fun create(app: FirebaseApp): AppCheckProvider = object : AppCheckProvider {
        override fun getToken() = Tasks.forException<com.google.firebase.appcheck.AppCheckToken>(
            FirebaseException("Play Integrity API is not available: no Google Play Store on this device."))
    }

    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()
        @JvmStatic fun getInstance() = instance
    }
}
