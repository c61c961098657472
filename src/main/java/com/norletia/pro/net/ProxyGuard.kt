package com.norletia.pro.net

import android.app.Application
import android.os.Build
import android.util.Log

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import java.io.File
import java.net.Proxy
import java.util.concurrent.Executor

/**
 * Writer of process-wide proxy state.
 *
 * Rules: (1) only the `:tor` process may Tor-override; (2) the browser may
 * override while a VPN is up, and never from `:tor`; (3) a non-Tor run with
 * no VPN up is cleared once per process start.
 */
object ProxyGuard {

    enum class Reason { TOR, BROWSER_VPN }

    @Volatile private var mainCleared = false

    /**
     * A null name counts as non-Tor, so an unknown process may never Tor-override.
     */
    fun isTorProcessName(name: String?): Boolean = name?.endsWith(":tor") == true

    /** Full decision table for whether an override may be set. */
    fun mayOverride(processName: String?, reason: Reason, vpnConnected: Boolean): Boolean = when (reason) {
        Reason.TOR -> isTorProcessName(processName)
        Reason.BROWSER_VPN -> !isTorProcessName(processName) && vpnConnected
    }

    /** A normal (non-Tor) run with no VPN up must carry no override at all. */
    fun mainMustBeClear(processName: String?, vpnConnected: Boolean): Boolean =
        !isTorProcessName(processName) && !vpnConnected

    fun currentProcessName(): String? = runCatching {
        // Before API 28 the name comes from /proc/self/cmdline, which is NUL-padded, hence the
        // trim. Any failure yields null.
        if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
        else File("/proc/self/cmdline").readText().trim('\u0000', ' ', '\n')
    }.getOrNull()

    /**
     * Applies the proxy override if the rules allow it. Returns whether the
     * override was applied.
     */
    fun set(reason: Reason, vpnConnected: Boolean, cfg: ProxyConfig, executor: Executor, done: Runnable): Boolean {
        if (!mayOverride(currentProcessName(), reason, vpnConnected)) {
            Log.w("ProxyGuard", "refused $reason override in ${currentProcessName()}")
            return false
        }
        ProxyController.getInstance().setProxyOverride(cfg, executor, done)
        return true
    }

    /** Clear is always legal; failures are ignored. */
    fun clear() {
        runCatching {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // The executor runs the completion inline on the calling thread, and the
                // completion does nothing.
                ProxyController.getInstance().clearProxyOverride({ it.run() }) {}
            }
        }
    }

    /** Runs once per process; clears the override when the main process must be clear. */
    fun ensureMainClear(vpnConnected: Boolean) {
        // The flag is set before any clearing and whatever the outcome, so a later call does
        // nothing even after the VPN drops or if clear() failed silently.
        if (mainCleared) return
        mainCleared = true
        if (mainMustBeClear(currentProcessName(), vpnConnected)) clear()
    }

    /**
     * Proxy for downloads: the kill-switch proxy if given, otherwise a direct
     * connection.
     */
    fun downloadProxy(killSwitchProxy: Proxy?): Proxy =
        killSwitchProxy ?: Proxy.NO_PROXY
}
