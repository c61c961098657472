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
    val lambda_1: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda1.content
    val lambda_2: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda12.content
    val lambda_3: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda15.content
    val lambda_4: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda16.content
    val lambda_5: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda17.content
    val lambda_6: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda18.content
    val lambda_7: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda19.content
    /**
     * lambda_8, 9 and 18 to 21 have no RowScope receiver and cannot fill button row slots.
     */
    val lambda_8: @Composable () -> Unit = BrowserControlSheetsLambda20.content
    val lambda_9: @Composable () -> Unit = BrowserControlSheetsLambda21.content
    /**
     * lambda_10 through lambda_17 map in order to classes 2 to 9.
     */
    val lambda_10: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda2.content
    val lambda_11: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda3.content
    val lambda_12: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda4.content
    val lambda_13: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda5.content
    val lambda_14: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda6.content
    val lambda_15: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda7.content
    val lambda_16: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda8.content
    val lambda_17: @Composable RowScope.() -> Unit = BrowserControlSheetsLambda9.content
    val lambda_18: @Composable () -> Unit = BrowserControlSheetsLambda10.content
    val lambda_19: @Composable () -> Unit = BrowserControlSheetsLambda11.content
    val lambda_20: @Composable () -> Unit = BrowserControlSheetsLambda13.content
    val lambda_21: @Composable () -> Unit = BrowserControlSheetsLambda14.content
}
