// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), which no registry here serves: the
// members the app calls. A token comes only from the installed provider factory.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.concurrent.ConcurrentHashMap

abstract class AppCheckToken {
    abstract val token: String
    abstract val expireTimeMillis: Long
}

interface AppCheckProvider { fun getToken(): Task<AppCheckToken> }

interface AppCheckProviderFactory { fun create(app: FirebaseApp): AppCheckProvider }

class FirebaseAppCheck private constructor(private val app: FirebaseApp) {
    @Volatile private var provider: AppCheckProvider? = null
    @Volatile private var cached: AppCheckToken? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        provider = factory.create(app); cached = null
    }

    /** The cached token while it is valid (unless [forceRefresh]), else a new one from the provider. */
    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> {
        cached?.takeIf { !forceRefresh && it.expireTimeMillis > System.currentTimeMillis() }?.let { return Tasks.forResult(it) }
        val p = provider ?: return Tasks.forException(FirebaseException("No AppCheckProvider installed."))
        return p.getToken().onSuccessTask { t -> cached = t; Tasks.forResult(t!!) }
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseAppCheck>()
        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseAppCheck = instances.getOrPut(app.name) { FirebaseAppCheck(app) }
        @JvmStatic fun getInstance(): FirebaseAppCheck = getInstance(FirebaseApp.getInstance())
    }
}
