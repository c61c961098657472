/*
 * String callback that discards its argument, for callers that must pass a (String) -> Unit.
 */
package com.norletia.pro.livetv

object LiveTvIgnoreString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
