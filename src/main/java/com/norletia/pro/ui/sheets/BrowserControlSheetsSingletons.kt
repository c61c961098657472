@file:Suppress("ObjectPropertyName")

package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/* Shared composable lambda instances used by the browser control sheets */
internal object BrowserControlSheetsSingletons {
    /**
     * Each field is named after the label it holds, and callers rely on this exact mapping.
     * Swapping the values swaps what buttons show.
     */
    val retryLabel: @Composable RowScope.() -> Unit = RetryButtonLabel
    val reloadLabel: @Composable RowScope.() -> Unit = ReloadButtonLabel
    val openInNewTabLabel: @Composable RowScope.() -> Unit = OpenInNewTabButtonLabel
    val goHomeLabel: @Composable RowScope.() -> Unit = GoHomeButtonLabel
    val continueAnywayLabel: @Composable RowScope.() -> Unit = ContinueAnywayButtonLabel
    val continueUnsafeLabel: @Composable RowScope.() -> Unit = ContinueUnsafeButtonLabel
    val goBackLabel: @Composable RowScope.() -> Unit = GoBackButtonLabel
    /**
     * insecureConnectionTitle, insecureConnectionWarning and copyLabel to castLabel have no
     * RowScope receiver and cannot fill button row slots.
     */
    val insecureConnectionTitle: @Composable () -> Unit = { InsecureConnectionPromptTitle() }
    val insecureConnectionWarning: @Composable () -> Unit = { InsecureConnectionPromptWarning() }
    /**
     * allowLabel through floatingLabel map in order to AllowButtonLabel to FloatingButtonLabel.
     */
    val allowLabel: @Composable RowScope.() -> Unit = AllowButtonLabel
    val blockLabel: @Composable RowScope.() -> Unit = { BlockButtonLabel(this) }
    val undoLabel: @Composable RowScope.() -> Unit = { UndoButtonLabel(this) }
    val resetLabel: @Composable RowScope.() -> Unit = { ResetButtonLabel(this) }
    val doneLabel: @Composable RowScope.() -> Unit = { DoneButtonLabel(this) }
    val resetToDefaultColourLabel: @Composable RowScope.() -> Unit = { ResetToDefaultColourLabel(this) }
    val playLabel: @Composable RowScope.() -> Unit = { PlayButtonLabel(this) }
    val floatingLabel: @Composable RowScope.() -> Unit = { FloatingButtonLabel(this) }
    val copyLabel: @Composable () -> Unit = CopyLabel
    val openLabel: @Composable () -> Unit = OpenLabel
    val shareLabel: @Composable () -> Unit = ShareLabel
    val castLabel: @Composable () -> Unit = CastLabel
}
