/*
 * Shows the question that heads the insecure-connection prompt, in the Ink colour.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun InsecureConnectionPromptTitle() {
    Text("Open an insecure connection?", color = Ink)
}
