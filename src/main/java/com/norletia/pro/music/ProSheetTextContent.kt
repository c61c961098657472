package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ProSheetTextContent(private val pct: Int) {

    @Composable()
    operator fun RowScope.invoke() {

        Text("I understand, set ${pct} %")
        return
    }
}
