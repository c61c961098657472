/*
 * A row item that shows facts.phone after a phone glyph, in Accent at 12 sp. It has no click
 * handling of its own.
 */
package com.norletia.pro.place

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PhoneLabel(facts: PlaceInfo.Facts)  {
    Text("☎ ${facts.phone}", color = Accent, fontSize = 12.sp)
}
