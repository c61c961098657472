package com.norletia.pro.music

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Cuts the selected range of the current track into a new file titled "<title> (cut)".
 */
private class CutRingtoneAction(
    private val ctx: Context,
    private val cur: Track,
    private val dur: Long,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
) : suspend (CoroutineScope) -> Uri? {

    override suspend fun invoke(p1: CoroutineScope): Uri? {
        return RingtoneCutter.cut(
            ctx, Uri.parse(cur.uri), cur.mime, dur,
            (dur.toFloat() * range.value.start).toLong(),
            (dur.toFloat() * range.value.endInclusive).toLong(),
            "${cur.title} (cut)",
        )
    }
}
