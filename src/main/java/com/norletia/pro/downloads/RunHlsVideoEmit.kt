/*
 * Stores the latest video done, total and byte counts in refs it shares with the matching audio
 * callback. It then calls runHlsEmit, which combines both sides' refs into a single update for the
 * item.
 */
package com.norletia.pro.downloads

import kotlin.jvm.internal.Ref

internal class RunHlsVideoEmit(
    private val vDone: Ref.IntRef,
    private val vTot: Ref.IntRef,
    private val vB: Ref.LongRef,
    private val t0: Long,
    private val aB: Ref.LongRef,
    private val item: DlItem,
    private val aDone: Ref.IntRef,
    private val aTot: Ref.IntRef,
) : (Int, Int, Long) -> Unit {
    override fun invoke(done: Int, total: Int, bytes: Long) {
        vDone.element = done; vTot.element = total; vB.element = bytes
        NorletiaDownloads.runHlsEmit(t0, vB, aB, item, vDone, aDone, vTot, aTot)
    }
}
