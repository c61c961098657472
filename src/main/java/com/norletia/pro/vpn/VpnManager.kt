package com.norletia.pro.vpn

import android.content.Context
import java.net.Proxy

/** VPN facade whose operations are all no-ops. */
object VpnManager {
    /**
     * Always false; autoStart never changes this.
     */
    fun connected(): Boolean = false
    /**
     * The context is ignored.
     */
    fun autoStart(ctx: Context) {}
    fun reapplyAfterTor(ctx: Context) {}
    /** null = direct, no proxy. */
    fun downloadProxy(): Proxy? = null
}
