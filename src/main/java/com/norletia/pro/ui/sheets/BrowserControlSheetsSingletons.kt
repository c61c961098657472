@file:Suppress("ObjectPropertyName")

package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/* Shared composable lambda instances used by the browser control sheets */
internal object BrowserControlSheetsSingletons {
    /**
     * The lambda_N numbers do not follow the class numbers, and callers rely on this exact
     * mapping. Renumbering swaps what buttons show.
     */
    val lambda_1: @Composable RowScope.() -> Unit = RetryButtonLabel
    val lambda_2: @Composable RowScope.() -> Unit = ReloadButtonLabel
    val lambda_3: @Composable RowScope.() -> Unit = OpenInNewTabButtonLabel
    val lambda_4: @Composable RowScope.() -> Unit = GoHomeButtonLabel
    val lambda_5: @Composable RowScope.() -> Unit = ContinueAnywayButtonLabel
    val lambda_6: @Composable RowScope.() -> Unit = ContinueUnsafeButtonLabel
    val lambda_7: @Composable RowScope.() -> Unit = GoBackButtonLabel
    /**
     * lambda_8, 9 and 18 to 21 have no RowScope receiver and cannot fill button row slots.
     */
    val lambda_8: @Composable () -> Unit = { InsecureConnectionPromptTitle() }
    val lambda_9: @Composable () -> Unit = { InsecureConnectionPromptWarning() }
    /**
     * lambda_10 through lambda_17 map in order to classes 2 to 9.
     */
    val lambda_10: @Composable RowScope.() -> Unit = AllowButtonLabel
    val lambda_11: @Composable RowScope.() -> Unit = { BlockButtonLabel(this) }
    val lambda_12: @Composable RowScope.() -> Unit = { UndoButtonLabel(this) }
    val lambda_13: @Composable RowScope.() -> Unit = { ResetButtonLabel(this) }
    val lambda_14: @Composable RowScope.() -> Unit = { DoneButtonLabel(this) }
    val lambda_15: @Composable RowScope.() -> Unit = { ResetToDefaultColourLabel(this) }
    val lambda_16: @Composable RowScope.() -> Unit = { PlayButtonLabel(this) }
    val lambda_17: @Composable RowScope.() -> Unit = { FloatingButtonLabel(this) }
    val lambda_18: @Composable () -> Unit = CopyLabel
    val lambda_19: @Composable () -> Unit = OpenLabel
    val lambda_20: @Composable () -> Unit = ShareLabel
    val lambda_21: @Composable () -> Unit = CastLabel
}
