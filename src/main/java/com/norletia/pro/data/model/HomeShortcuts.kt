package com.norletia.pro.data.model

/**
 * The built-in home-screen shortcut tiles (name to URL) and the gradient pairs used for tiles that
 * show a letter instead of an icon.
 */
object HomeShortcuts {
    val defaults: List<Pair<String, String>> = listOf(
        "Search" to "norletia://results",
        "NorleTia Music Pro" to "norletia://music",
        "Bookmarks" to "norletia://bookmarks",
        "Download Safety Check" to "norletia://antivirus",
        "Auto Workflow" to "norletia://autoflow",
        "Mirror" to "norletia://mirror",
    )

    /** Top and bottom ARGB colours of each gradient. */
    val gemColors: List<Pair<Long, Long>> = listOf(
        0xFF42A5F5 to 0xFF1565C0,
        0xFF66BB6A to 0xFF2E7D32,
        0xFFFFA726 to 0xFFEF6C00,
        0xFFAB47BC to 0xFF6A1B9A,
        0xFFEF5350 to 0xFFC62828,
        0xFF26C6DA to 0xFF00838F,
        0xFFFFCA28 to 0xFFF9A825,
        0xFF8D6E63 to 0xFF4E342E,
    )
}
