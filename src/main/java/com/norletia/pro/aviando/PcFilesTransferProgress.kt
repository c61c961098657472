/*
 * Progress callback that overwrites jobState with a fixed PC-to-phone label followed by whatever
 * pct returns for done and total.
 */
package com.norletia.pro.aviando

import androidx.compose.runtime.MutableState

internal class PcFilesTransferProgress(
    private val jobState: MutableState<String>
) : Function2<Long, Long, Unit> {

    override fun invoke(done: Long, total: Long) {
        jobState.value = "⬇ PC → Phone  " + pct(
            done,
            total
        )
    }
}
