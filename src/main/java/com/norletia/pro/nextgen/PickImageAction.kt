/*
 * Launches the activity-result image picker supplied by the caller.
 */
package com.norletia.pro.nextgen

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the image picker. */
internal class PickImageAction(private val pickImage: ManagedActivityResultLauncher<String, Uri?>) : Function0<Unit> {
    override fun invoke() {
        pickImage.launch("image/*")
    }
}
