package com.norletia.pro.account

import android.content.Context
import com.norletia.pro.license.Fs

/** The account's cloud copy of bookmarks and settings (sync/<uid>). */
object CloudSync {
    /** Deletes the cloud copy of the signed-in account; throws when the server refuses. */
    suspend fun deleteAll(ctx: Context) {
        val u = NorletiaFirebase.user(ctx) ?: return
        val r = Fs.call(ctx, "DELETE", "${Fs.base}/sync/${u.uid}")
        if (!r.ok && r.code != 404) error("Couldn't delete the cloud copy — try again.")
    }
}
