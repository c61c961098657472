/*
 * Passes each emitted Repo.State straight to activity.render, in emission order.
 */
package com.norletia.pro.aviantv

import kotlinx.coroutines.flow.FlowCollector

class RenderCollector(private val activity: MainActivity) : FlowCollector<Repo.State> {
    override suspend fun emit(value: Repo.State) = activity.render(value)
}
