/*
 * Sets FileDrop.open to true when invoked; it never sets the flag back to false.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.filedrop.FileDrop

internal object SetFileDropOpenAction : () -> Unit {
    override fun invoke() {
        FileDrop.open = true
    }
}
