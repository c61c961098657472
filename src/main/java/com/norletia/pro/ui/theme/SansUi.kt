package com.norletia.pro.ui.theme

import androidx.compose.ui.unit.sp

/** Small sans UI type sizes of the menu grid's tile labels. */
object SansUi {
    val FontSize_12 = 12.sp
    val LineHeight_14 = 14.sp
}
