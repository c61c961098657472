/*
 * Formats a name and fraction as a truncated percent, e.g. ("en", 0.876) gives "en 87%".
 */
package com.norletia.pro.settings

private object PairPercentLabel : (Pair<String, Double>) -> CharSequence {
    override fun invoke(it: Pair<String, Double>): CharSequence = "${it.first} ${(it.second * 100).toInt()}%"
}
