/*
 * Maps every Preferences snapshot to the theme shuffle queue string through themeShuffleQueueOf.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun themeShuffleQueueFlow(data: Flow<Preferences>): Flow<String> = data.map(::themeShuffleQueueOf)
