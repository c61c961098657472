package com.norletia.pro.home

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

import com.norletia.pro.ui.components.SuggestAnchor

/** Records the omnibox field's root bounds for the suggestion anchor. */
internal object SuggestAnchorBounds : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Bounds are relative to the root layout, not the screen or parent.
        SuggestAnchor.bounds = coordinates.boundsInRoot()
    }
}
