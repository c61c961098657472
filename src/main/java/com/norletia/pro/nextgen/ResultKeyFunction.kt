/*
 * Keys each result by its URL plus its source, so the same URL from different sources stays
 * distinct.
 */
package com.norletia.pro.nextgen

import com.norletia.pro.search.engine.AResult

internal object ResultKeyFunction : (AResult) -> Any {
    override fun invoke(it: AResult): Any = it.url + it.source
}
