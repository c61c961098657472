package com.norletia.pro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.norletia.pro.keyboard.NxtKeyboard
import com.norletia.pro.ui.navigation.NorletiaNavHost

/** What the in-app keyboard's provider wraps: the app's navigation host, with the in-app
 * keyboard pinned to the bottom over it. */
internal class NxtKbContent(private val activity: MainActivity) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize()) {
            NorletiaNavHost(activity.browserVm)
            NxtKeyboard(Modifier.align(Alignment.BottomCenter))
        }
    }
}
