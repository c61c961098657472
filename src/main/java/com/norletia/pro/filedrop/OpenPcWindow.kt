/*
 * Callback that sets PcLink.windowOpen to true each time it is invoked.
 */
package com.norletia.pro.filedrop

import com.norletia.pro.aviando.PcLink

internal object OpenPcWindow : () -> Unit {
    override fun invoke() = run { PcLink.windowOpen = true }
}
