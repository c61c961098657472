/*
 * Suspending wrapper that calls HomeOrder.load with the given context.
 */
package com.norletia.pro.home

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadHomeOrder(hoCtx: Context) { HomeOrder.load(hoCtx) }
