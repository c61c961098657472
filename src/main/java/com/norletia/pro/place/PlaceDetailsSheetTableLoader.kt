/*
 * Adapts Emergency.load into a suspending function type that ignores its CoroutineScope argument
 * and returns the number table.
 */
package com.norletia.pro.place

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class PlaceDetailsSheetTableLoader(private val app: Context) :
    suspend (CoroutineScope) -> Map<String, Emergency.Numbers> {
    override suspend fun invoke(
        p1: CoroutineScope,
    ): Map<String, Emergency.Numbers> {
        return Emergency.load(app)
    }
}
