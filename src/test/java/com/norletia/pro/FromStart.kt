package com.norletia.pro

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.time.Duration

/** Walks the app from its start as a new user does (MainActivity → Skip › → Not now → Skip → home) and taps through its UI. */
internal class FromStart {
    lateinit var activity: MainActivity
    /** The activity's controller: new intents, and its end for a restart. */
    lateinit var controller: ActivityController<MainActivity>
    val vm: BrowserViewModel get() = activity.browserVm

    fun home(): FromStart {
        // Frames come only as the clock moves, so the screen's endless animations can't spin the looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        activity = controller.get()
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
        settle()
    }

    /** Runs the looper a second; Robolectric draws no frames, so a layout pass of every window composes what layouts subcompose (BoxWithConstraints). */
    fun settle() = repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); roots().forEach(::lay) }
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { g ->
        (g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }
    private fun lay(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest(); if (v is ViewGroup) for (i in 0 until v.childCount) lay(v.getChildAt(i)) }

    /** Types [text] into the field labelled [label] (the home bar's by default). */
    fun type(text: String, label: String? = null) {
        val n = label?.let { find(it)!! } ?: windowSemanticsNodes().first { SemanticsActions.SetText in it.config }
        generateSequence(n) { it.parent }.first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    /** Opens the menu and runs [entry], found by the menu's search and its Go key. */
    fun menu(entry: String) {
        tap("Menu"); type(entry, "menu_search_field")
        find("menu_search_field")!!.config[SemanticsActions.OnImeAction].action!!(); settle()
    }

    /** Clears the started activities, runs [tap] and gives the one it started that [match]es: from the start the app itself may ask
     *  to be the default browser (DefaultBrowser.AutoAsk, 1.5 s of looper time after the intro), before or after the tap. */
    fun starts(match: (Intent) -> Boolean, tap: () -> Unit): Intent {
        shadowOf(activity).clearNextStartedActivities(); tap()
        return generateSequence { shadowOf(activity).nextStartedActivity }.first(match)
    }

    /** Settles until [done] holds (answers from the stand-in servers come on other threads), 30 s at most. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) { settle(); Thread.sleep(20) }
    }

    /** Types [text] into the home bar and taps Go. */
    fun go(text: String) { type(text); tap("Go") }

    /** The active tab's WebView. */
    fun page() = vm.webViews.peek(vm.activeTabId)!!
}
