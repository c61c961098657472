/*
 * Shows the insecure-connection prompt's warning body in InkMuted; the two string parts are joined
 * into one paragraph before display.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun InsecureConnectionPromptWarning() {
    Text("The certificate does not prove this is the real site. Anyone on the network could read or change what you see and send — passwords, payments and messages included. " + "Allowed only for this site and only until you close the app.", color = InkMuted)
}
