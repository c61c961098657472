package com.norletia.pro.aviando

import android.content.Context
import android.net.Uri

private suspend fun pickAndSend(ctx: Context, uris: List<Uri>, dir: String, jobS: androidx.compose.runtime.MutableState<String?>, errS: androidx.compose.runtime.MutableState<String?>, scope: kotlinx.coroutines.CoroutineScope, loadingS: androidx.compose.runtime.MutableState<Boolean>, nameS: androidx.compose.runtime.MutableState<String>, rootsS: androidx.compose.runtime.MutableState<List<PcLink.Root>>, entriesS: androidx.compose.runtime.MutableState<PcLink.Listing>) {
    var ok = 0
    for (u in uris) {
        try { PcLink.upload(ctx, u, dir, jobProgress(jobS)); ok++ }
        catch (t: Throwable) { errS.value = t.message ?: "Could not send to the PC" }
    }
    jobS.value = if (ok > 0) "✓ $ok file(s) sent to the PC" else ""
    load(scope, loadingS, errS, nameS, rootsS, entriesS, dir)
}
