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
    val lambda_1: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda1
    val lambda_2: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda12
    val lambda_3: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda15
    val lambda_4: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda16
    val lambda_5: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda17
    val lambda_6: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda18
    val lambda_7: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda19
    /**
     * lambda_8, 9 and 18 to 21 have no RowScope receiver and cannot fill button row slots.
     */
    val lambda_8: @Composable () -> Unit = { BrowserControlSheetsLambda20() }
    val lambda_9: @Composable () -> Unit = { BrowserControlSheetsLambda21() }
    /**
     * lambda_10 through lambda_17 map in order to classes 2 to 9.
     */
    val lambda_10: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda2
    val lambda_11: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda3(this) }
    val lambda_12: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda4(this) }
    val lambda_13: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda5(this) }
    val lambda_14: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda6(this) }
    val lambda_15: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda7(this) }
    val lambda_16: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda8(this) }
    val lambda_17: @Composable RowScope.() -> Unit = { BrowserControlSheetsLambda9(this) }
    val lambda_18: @Composable () -> Unit = BrowserControlSheetsLambda10
    val lambda_19: @Composable () -> Unit = BrowserControlSheetsLambda11
    val lambda_20: @Composable () -> Unit = BrowserControlSheetsLambda13
    val lambda_21: @Composable () -> Unit = BrowserControlSheetsLambda14
}
