/*
 * Defines a closed set of immutable requests for a browser view, covering navigation, script
 * evaluation, page capture, in-page search, pointer input and display settings. Because the
 * hierarchy is sealed, a Kotlin when over WebCommand can be exhaustive without an else branch.
 */
package com.norletia.pro.browser

sealed class WebCommand {
    data class LoadUrl(val url: String, val clearFirst: Boolean = false) : WebCommand()
    /**
     * Unless overridden, the script's result is not requested and the command carries the tag
     * "tts".
     */
    data class EvaluateJs(val script: String, val returnResult: Boolean = false, val tag: String = "tts") : WebCommand()
    data object RequestScreenshot : WebCommand()
    data class SaveWebArchive(val path: String, val id: String) : WebCommand()
    data object RequestPageSource : WebCommand()
    data object RequestImageList : WebCommand()
    data object RequestSaveImages : WebCommand()
    data class FindInPage(val query: String) : WebCommand()
    data object ClearFind : WebCommand()
    data class MouseClick(val x: Float, val y: Float, val secondary: Boolean) : WebCommand()
    data class MouseDoubleClick(val x: Float, val y: Float) : WebCommand()
    data class MouseLongPress(val x: Float, val y: Float) : WebCommand()
    data class MouseHover(val x: Float, val y: Float) : WebCommand()
    /**
     * deltaX defaults to zero, so passing only deltaY describes a purely vertical scroll.
     */
    data class MouseScroll(val x: Float, val y: Float, val deltaY: Float, val deltaX: Float = 0f) : WebCommand()
    /**
     * phase is an unrestricted String, so this type does not check which phase names are valid.
     */
    data class MouseDrag(val x: Float, val y: Float, val phase: String) : WebCommand()
    data class SetTextZoom(val percent: Int) : WebCommand()
    data class SetLoadImages(val enabled: Boolean) : WebCommand()
    data class SetDesktopMode(val enabled: Boolean) : WebCommand()
    data object GoBack : WebCommand()
    data object GoForward : WebCommand()
    data object Reload : WebCommand()
    data object Stop : WebCommand()
}
