/*
 * Maps each Preferences emission to the search engine id through searchEngineOf, so the default
 * applies per snapshot.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun searchEngineFlow(data: Flow<Preferences>): Flow<String> = data.map(::searchEngineOf)
