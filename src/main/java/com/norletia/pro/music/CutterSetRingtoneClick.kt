/*
 * Sets the given Uri as ringtone on click. On a false result, the toast asks for the
 * system-settings permission and a retry.
 */
package com.norletia.pro.music

import android.content.Context
import android.net.Uri

internal class CutterSetRingtoneClick(
    private val ctx: Context,
    private val u: Uri
) : () -> Unit {
    override fun invoke() {
        toolToast(
            ctx, if (RingtoneCutter.setAsRingtone(ctx, u)) "Ringtone set"
            else "Allow \"Modify system settings\", then tap again"
        )
    }
}
