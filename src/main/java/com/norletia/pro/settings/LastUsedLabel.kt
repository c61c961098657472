/*
 * Shows the bold "Last used" folder label with a star, naming the tree Uri through
 * FileDrop.treeName.
 */
package com.norletia.pro.settings

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.norletia.pro.filedrop.FileDrop

// Label of the "Last used" folder button.
@Composable
internal fun RowScope.LastUsedLabel(t: Uri) {
    Text("⭐ Last used: " + FileDrop.treeName(t), fontWeight = FontWeight.Bold)
}
