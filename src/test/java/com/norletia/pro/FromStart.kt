package com.norletia.pro

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Walks the app from its start as a new user does (MainActivity → Skip › → Not now → Skip → home) and taps through its UI. */
internal class FromStart {
    lateinit var activity: MainActivity
    val vm: BrowserViewModel get() = activity.browserVm

    fun home(): FromStart {
        // Frames come only as the clock moves, so the screen's endless animations can't spin the looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        StartApp.settle()
        tap("Skip ›"); tap("Not now"); tap("Skip")
        return this
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()

    /** The first node showing [label] as its text, test tag or description. */
    fun find(label: String) = windowSemanticsNodes().firstOrNull { n ->
        n.text() == label || n.config.getOrNull(SemanticsProperties.TestTag) == label ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
    }

    fun tap(label: String) {
        val n = find(label) ?: error("no $label in\n" + StartApp.screenText(activity.window.decorView))
        generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        StartApp.settle(1)
    }

    /** Types [text] into the field labelled [label] (the home bar's by default). */
    fun type(text: String, label: String? = null) {
        val n = label?.let { find(it)!! } ?: windowSemanticsNodes().first { SemanticsActions.SetText in it.config }
        generateSequence(n) { it.parent }.first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        StartApp.settle(1)
    }

    /** Types [text] into the home bar and taps Go. */
    fun go(text: String) { type(text); tap("Go") }

    /** The active tab's WebView. */
    fun page() = vm.webViews.peek(vm.activeTabId)!!
}
