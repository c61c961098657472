/*
 * On each emitted Int, ignores the value and calls activity.rebindBadges.
 */
package com.norletia.pro.aviantv

import kotlinx.coroutines.flow.FlowCollector

class BadgeCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = activity.rebindBadges()
}
