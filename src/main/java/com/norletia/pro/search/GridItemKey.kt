/*
 * Grid keys are "g", the index, then the result's duplicateKey.
 */
package com.norletia.pro.search

import com.norletia.pro.search.engine.AResult

internal object GridItemKey : (Int, AResult) -> String {
    override fun invoke(i: Int, r: AResult) = "g$i${r.duplicateKey}"
}
