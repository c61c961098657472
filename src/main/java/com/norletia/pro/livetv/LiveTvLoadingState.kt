/*
 * Publishes a Loading state with the given message, but only when no cached index exists.
 */
package com.norletia.pro.livetv

class LiveTvLoadingState(val cached: LiveTv.Index?) : (String) -> Unit {
    override fun invoke(it: String) {
        if (cached == null) LiveTv._state.value = LiveTv.Load.Loading(it)
    }
}
