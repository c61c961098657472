/*
 * Another no-argument callback object that also just calls NextGen.close().
 */
package com.norletia.pro.nextgen

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal object ResearchPanelCloseAction : Function0<Unit> {
    override fun invoke() {
        NextGen.close()
    }
}
