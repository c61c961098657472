/*
 * Builds a SearchMemory and tries to restore it from the memory that NextGen loads.
 */
package com.norletia.pro.browser

import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.search.SearchMemory

internal object SearchMemoryLoader : () -> SearchMemory {
    override fun invoke(): SearchMemory {
        val mem = SearchMemory()
        // If loading or restoring throws, the exception is dropped and the memory is still
        // returned.
        runCatching {
            val prefs = NextGen.loadMemory()
            mem.restore(prefs)
        }
        return mem
    }
}
