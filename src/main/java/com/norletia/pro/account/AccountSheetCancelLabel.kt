/*
 * Implements the composable `(RowScope) -> Unit` type directly, so an instance can be passed where
 * a row content lambda is expected.
 */
package com.norletia.pro.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Plain "Cancel" label of the delete-account dialog. */
internal class AccountSheetCancelLabel(
    private val ac: AccountTheme.Colors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The RowScope receiver is ignored; only the panel ink color is applied.
        Text("Cancel", color = ac.ink)
    }
}
