/*
 * Dismiss callback for the remove confirmation, which resets the entry awaiting confirmation to
 * null.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.media.MediaDownloadHelper

private class DismissRemoveConfirm(private val confirmDm: MutableState<MediaDownloadHelper.DmEntry?>) : () -> Unit {
    override fun invoke() { confirmDm.value = null }
}
