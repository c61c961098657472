/*
 * Starts an export, offering "<name>.m3u8" as the suggested file name.
 */
package com.norletia.pro.music

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class ExportPlaylist(
    private val p: Playlist,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExport: MutableState<Playlist?>,
) : () -> Unit {
    /**
     * The playlist is stored before launch so it is already set by the time the picker returns a
     * result.
     */
    override fun invoke() {pendingExport.value = p; exporter.launch("${p.name}.m3u8") }
}
