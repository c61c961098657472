/*
 * Wraps the grant and permission launchers in a no-argument callback that passes both to
 * askAllFiles when it is invoked.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class AskAllFiles(private val grant: ManagedActivityResultLauncher<Uri?, Uri?>,
 private val perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) : () -> Unit {
    override fun invoke() = askAllFiles(grant, perms)
}
