/*
 * Handles the PC-link broadcast: it hands the port, "k" and "name" extras to PcLink.onLink, and
 * shows a toast only when that call turns the link from off to on.
 */
package com.norletia.pro.aviando

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.norletia.pro.ui.Notices

class PcLinkReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.norletia.pro.PC_LINK") return
        val weren = PcLink.linked
        PcLink.onLink(intent.getIntExtra("port", 0), intent.getStringExtra("k"),
            intent.getStringExtra("name"), ctx)
        // runCatching stops a failing toast from escaping onReceive.
        if (PcLink.linked && !weren) runCatching {
            Notices.toast(ctx, "💻 PC connected — open This PC › 💻 PC to see the PC's files")
        }
    }
}
