/*
 * Turns a name and a fraction into text such as "Speed 45%".
 */
package com.norletia.pro.search

private object PercentLabel : (Pair<String, Double>) -> CharSequence {
    /**
     * toInt truncates toward zero, so 0.456 gives 45, not 46.
     */
    override fun invoke(it: Pair<String, Double>): CharSequence =
        "${it.first} ${(it.second * 100).toInt()}%"
}
