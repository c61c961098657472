/*
 * Suspending read of the ReplayGain enabled setting for the given context.
 */
package com.norletia.pro.music

import android.content.Context

private suspend fun replayGainEnabled(ctx: Context) = ReplayGain.enabled(ctx)
