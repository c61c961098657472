package com.norletia.pro.nextgen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.TextUnitKt

import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.Fusion

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.Unit
import kotlin.jvm.functions.Function3

/**
 * Status line under the results. It re-reads resultsState and checkedAtState on each composition,
 * so a new run updates it.
 */
internal class ResearchPanelCheckedText(
	private val resultsState: MutableState<List<AResult>>,
	private val checkedAtState: MutableState<Long>
) : Function3<LazyItemScope, Composer, Int, Unit> {
	override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
		// Inputs unchanged: keep the previous composition
		if ((i and 0x51) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (ComposerKt.isTraceInProgress()) {
				ComposerKt.traceEventStart(-803460717, i, -1, "com.norletia.pro.nextgen.ResearchPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ResearchPanel.kt:118)")
			}
			// Shows clock time only, 24-hour, in the default locale and zone, with no date.
			// checkedAtState holds epoch milliseconds. For example, with 20 results checked at
			// 14:05, this reads "… · 20 results · checked 14:05". A value of 0 shows the epoch
			// instant in local time.
			TextKt.Text__4IGK_g(
				text = "Sources used: " + Fusion.sourcesUsed(resultsState.value) + " · " + resultsState.value.size + " results · checked " + SimpleDateFormat("HH:mm", Locale.getDefault())
					.format(Date(checkedAtState.value)),
				modifier = null,
				color = PanelMuted,
				fontSize = TextUnitKt.getSp(12),
				fontStyle = null,
				fontWeight = null,
				fontFamily = null,
				letterSpacing = 0L,
				textDecoration = null,
				textAlign = null,
				lineHeight = 0L,
				overflow = 0,
				softWrap = false,
				maxLines = 0,
				minLines = 0,
				onTextLayout = null,
				style = null,
				composer = composer,
				changed = 3456,
				changed1 = 0,
				changed2 = 131058
			)
			if (ComposerKt.isTraceInProgress()) {
				ComposerKt.traceEventEnd()
			}
		}
	}
}
