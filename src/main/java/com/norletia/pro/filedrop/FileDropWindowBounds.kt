package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow

import com.norletia.pro.ui.mouse.MouseUi

// Keeps the panel bounds in root and registers its window bounds with MouseUi.
internal class FileDropWindowBounds(private val winRect: MutableState<Rect>) : (LayoutCoordinates) -> Unit { override fun invoke(c: LayoutCoordinates) { winRect.value = c.boundsInRoot(); val p = c.boundsInWindow(); MouseUi.set("filedrop", p.left, p.top, p.right, p.bottom) } }
