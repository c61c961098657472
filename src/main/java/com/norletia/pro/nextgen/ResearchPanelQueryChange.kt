/*
 * Text-change callback that writes each new query string straight into the shared queryState,
 * which recomposes any readers.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class ResearchPanelQueryChange(
	private val queryState: MutableState<String>
) : Function1<String, Unit> {
	override fun invoke(newQuery: String) {
		queryState.value = newQuery
	}
}
