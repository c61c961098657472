package com.norletia.pro.ui.navigation

import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.applyDnsHint

/**
 * DNS system-hint option: records the option via the VM; any option other than
 * "System default" also opens the wireless settings, falling back to the main settings.
 */
class DnsHintAction(private val vm: BrowserViewModel, private val option: String, private val context: Context) : () -> Unit {
    override fun invoke() {
        // Recorded first, so the choice is kept even when no settings screen opens.
        vm.applyDnsHint(option)
        if (option != "System default") {
            // Each launch failure is swallowed; if both screens fail, nothing is shown.
            try { context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
            catch (e: Exception) { try { context.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (e2: Exception) {} }
        }
    }
}
