/*
 * Callable that finishes the given viewer activity when invoked.
 */
package com.norletia.pro.downloads

internal class CloseAction(
    private val act: FileViewerActivity
) : () -> Unit {
    override fun invoke() {
        act.finish()
    }
}
