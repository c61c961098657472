package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel

// Holds a single non-null reference to the BrowserViewModel.
internal class MenuVmRef(
    val vm: BrowserViewModel,
)
