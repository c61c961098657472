/*
 * Composable lazy-list row that shows a one-line status of the current results: the
 * Fusion.sourcesUsed summary, the result count and the time in checkedAtState.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.Fusion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ResearchPanelCheckedText(
	private val resultsState: MutableState<List<AResult>>,
	private val checkedAtState: MutableState<Long>
) {
	@Composable
	operator fun invoke(item: LazyItemScope) {
		// Reading both states here makes the row recompose when either changes. checkedAtState is
		// epoch milliseconds shown as HH:mm in the device locale, so three results give a line
		// ending "· 3 results · checked 14:05".
		Text(
			text = "Sources used: " + Fusion.sourcesUsed(resultsState.value) + " · " + resultsState.value.size + " results · checked " + SimpleDateFormat("HH:mm", Locale.getDefault())
				.format(Date(checkedAtState.value)),
			color = PanelMuted,
			fontSize = 12.sp,
		)
	}
}
