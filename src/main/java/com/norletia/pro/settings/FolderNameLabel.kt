package com.norletia.pro.settings

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norletia.pro.filedrop.FileDrop

// Label of a folder button, showing the folder's name.
@Composable
internal fun RowScope.FolderNameLabel(t: Uri) {
    // The folder name comes from FileDrop.treeName for this tree Uri.
    Text("📁 " + FileDrop.treeName(t))
}
