/*
 * Maps each emitted Preferences snapshot to the bookmarks JSON string through bookmarksJsonOf.
 */
package com.norletia.pro.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun bookmarksJsonFlow(data: Flow<Preferences>): Flow<String> = data.map(::bookmarksJsonOf)
