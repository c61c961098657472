/*
 * Reads the first capture group as an Int; a non-numeric group makes toInt throw.
 */
package com.norletia.pro.downloads

import kotlin.text.MatchResult

private object HeightMatchParser : Function1<MatchResult, Int> {
    override fun invoke(m: MatchResult): Int = m.groupValues[1].toInt()
}
