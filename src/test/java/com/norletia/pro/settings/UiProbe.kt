/*
 * Finds Compose semantics nodes inside an Android view tree and fires their actions, for
 * Robolectric tests. Each public call collects the semantics roots, flattens every root's subtree
 * in pre-order, and picks a node by its shown text, its toggle state or its slider action. After a
 * tap or a slide it idles the main looper, so recomposition and posted work finish before the
 * caller asserts.
 */
package com.norletia.pro.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Reads and drives a composed screen through its semantics, as a tap would. */
internal object UiProbe {
    /**
     * A RootForTest view yields its unmerged root node, and its children are not walked. View
     * groups are searched in child order, and any other view adds nothing.
     */
    private fun roots(v: View): List<SemanticsNode> = when (v) {
        is RootForTest -> listOf(v.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A parent comes before its descendants, so list order follows the tree; tapAfter relies on
     * this order.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * Text entries are joined with ", ". The content description is used only when the node has no
     * Text property at all, and a node with neither gives an empty string.
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString().orEmpty()

    fun texts(v: View): List<String> = roots(v).flatMap { all(it) }.map { text(it) }.filter { it.isNotEmpty() }

    /** Taps the innermost clickable node that shows [label]. */
    fun click(v: View, label: String) {
        // A node qualifies when it has OnClick and it or one of its descendants shows exactly
        // label. The node with the smallest subtree wins, so a button inside a clickable card is
        // chosen over the card.
        val node = roots(v).flatMap { all(it) }.filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { text(it) == label } }
            .minByOrNull { all(it).size } ?: error("no '$label' in ${texts(v)}")
        node.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the first clickable drawn after the text [label] (a row's own switch). */
    fun tapAfter(v: View, label: String) {
        val nodes = roots(v).flatMap { all(it) }
        // If no node shows label, indexOfFirst gives -1, so the search starts at the first node.
        nodes.drop(nodes.indexOfFirst { text(it) == label } + 1)
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the first switch or checkbox. */
    fun toggle(v: View) {
        roots(v).flatMap { all(it) }.first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the first slider to [value]. */
    fun slide(v: View, value: Float) {
        roots(v).flatMap { all(it) }.first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!(value)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
