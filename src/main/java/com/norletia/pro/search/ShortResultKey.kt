/*
 * Short-result keys are "r", the index, then duplicateKey; the prefix tells them apart from
 * GridItemKey's keys.
 */
package com.norletia.pro.search

import com.norletia.pro.search.engine.AResult

internal object ShortResultKey : (Int, AResult) -> String {
    override fun invoke(i: Int, r: AResult) = "r$i${r.duplicateKey}"
}
