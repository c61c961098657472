/*
 * Stores the latest audio done, total and byte counts in refs it shares with the matching video
 * callback. It then calls runHlsEmit, which reads both sides' refs to build a single update for
 * the item.
 */
package com.norletia.pro.downloads

import kotlin.jvm.internal.Ref

internal class RunHlsAudioEmit(
    private val aDone: Ref.IntRef,
    private val aTot: Ref.IntRef,
    private val aB: Ref.LongRef,
    private val t0: Long,
    private val vB: Ref.LongRef,
    private val item: DlItem,
    private val vDone: Ref.IntRef,
    private val vTot: Ref.IntRef,
) : (Int, Int, Long) -> Unit {
    override fun invoke(done: Int, total: Int, bytes: Long) {
        aDone.element = done; aTot.element = total; aB.element = bytes
        NorletiaDownloads.runHlsEmit(t0, vB, aB, item, vDone, aDone, vTot, aTot)
    }
}
