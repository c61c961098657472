/*
 * Composable row content that shows the option string fixed at construction as plain text.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The DNS option's plain label (lambda-hoist). */
class DnsHintLabel(private val option: String) : @Composable (RowScope) -> Unit {
    /**
     * The RowScope receiver comes from the row's content slot; only Text is emitted.
     */
    @Composable
    override fun invoke(scope: RowScope) { Text(option) }
}
