package com.norletia.pro.nextgen

import com.norletia.pro.ui.components.MenuWindows

/** App screens a NextGen panel can send the user to, by their menu-window route. */
enum class AppId(val route: String) {
    SETTINGS("settings"),
}

/** Closes the open panel and opens the screen [id] in its menu window. */
fun NextGen.openApp(id: AppId) {
    close()
    MenuWindows.open(id.route)
}
