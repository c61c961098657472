/*
 * Wraps NextGen.close() as a no-argument callback object for click handlers.
 */
package com.norletia.pro.nextgen

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal object ResearchPanelClose : Function0<Unit> {
    override fun invoke() {
        NextGen.close()
    }
}
