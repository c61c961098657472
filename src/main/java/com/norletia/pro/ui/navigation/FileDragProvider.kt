/*
 * Returns FileDrop.drag at each call, so callers see its latest, possibly null, value.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.filedrop.FileDrop

private object FileDragProvider : Function0<FileDrop.Drag?> {
    override fun invoke(): FileDrop.Drag? = FileDrop.drag
}
