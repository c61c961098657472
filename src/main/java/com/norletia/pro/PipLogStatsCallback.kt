/*
 * Logs non-blank strings to PipDiag prefixed with the reason and ignores blank ones.
 */
package com.norletia.pro

import com.norletia.pro.media.PipDiag

internal class PipLogStatsCallback(private val why: String) : (String) -> Unit {
    override fun invoke(j: String) {
        if (j.isNotBlank()) PipDiag.log("$why keep $j")
    }
}
