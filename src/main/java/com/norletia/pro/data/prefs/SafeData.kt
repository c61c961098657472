package com.norletia.pro.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import com.norletia.pro.browser.CrashLog
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/** The app's one preferences DataStore (file datastore/norletia_prefs.preferences_pb). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "norletia_prefs")

/**
 * The store's data, where a failed read is logged and emits empty preferences, so every flow
 * falls back to its default instead of failing. Other exceptions are thrown as before.
 */
fun getSafeData(context: Context): Flow<Preferences> = context.dataStore.data.catch { e ->
    if (e is IOException) {
        CrashLog.record(context, "prefs read", e)
        emit(emptyPreferences())
    } else throw e
}
