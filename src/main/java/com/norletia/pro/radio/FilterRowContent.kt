/*
 * Adds nine chips to a lazy list. Each chip reads and writes two shared states: the current
 * Radio.Filter and a Pick that names which picker to open. A tap either writes a changed copy of
 * the filter or, when the chip's value is unset, sets pick and leaves the filter alone. Each write
 * replaces the whole filter through copy, so fields a chip does not name are kept. Every chip
 * reads the filter inside its item content, so a change to filterState recomposes the row with new
 * labels and on states.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Builds the chip-based filter row (Top clicks, Top votes, New, ≥ 320, Country,
 * Language, Genre, Bitrate, Sort).
 */
internal class FilterRowContent(
    private val filterState: MutableState<Radio.Filter>,
    private val pickState: MutableState<Pick>,
) : (LazyListScope) -> kotlin.Unit
{
    override fun invoke(scope: LazyListScope) {
        // These are delegated locals: each read or write goes to the state's value, including from
        // handlers that run later.
        var filter by filterState
        var pick by pickState

        scope.item {
            // Selecting a preset also drops tag, country and language but keeps bitrate, sort and
            // the other fields; a tap on the active preset just sets it again.
            Chip(
                label = "Top clicks",
                on = filter.preset == Radio.Filter.Preset.TOP_CLICK_ALLTIME,
                onClick = {
                    filter = filter.copy(
                        preset = Radio.Filter.Preset.TOP_CLICK_ALLTIME,
                        tag = null, countryCode = null, language = null,
                    )
                },
            )
        }
        scope.item {
            Chip(
                label = "Top votes",
                on = filter.preset == Radio.Filter.Preset.TOP_VOTE,
                onClick = {
                    filter = filter.copy(
                        preset = Radio.Filter.Preset.TOP_VOTE,
                        tag = null, countryCode = null, language = null,
                    )
                },
            )
        }
        scope.item {
            Chip(
                label = "New",
                on = filter.preset == Radio.Filter.Preset.RECENTLY_CHANGED,
                onClick = {
                    filter = filter.copy(
                        preset = Radio.Filter.Preset.RECENTLY_CHANGED,
                        tag = null, countryCode = null, language = null,
                    )
                },
            )
        }
        scope.item {
            // Toggles between 0 and 320. With a bitrate of 128 this chip shows off and a tap
            // raises it to 320, while the Bitrate chip below shows any value above 0.
            Chip(
                label = "≥ 320 kbps",
                on = filter.minBitrate >= 320,
                onClick = {
                    filter = filter.copy(
                        minBitrate = if (filter.minBitrate >= 320) 0 else 320,
                    )
                },
            )
        }
        scope.item {
            // The handler is not remembered and captures cur, so it is rebuilt with the current
            // country on each composition. A tap clears a set country and the state within it; the
            // picker opens only when none is set.
            val cur = filter.countryCode
            // A code such as "de" is shown as "DE".
            Chip(
                label = cur?.uppercase() ?: "Country",
                on = cur != null,
                onClick = {
                    if (cur != null) {
                        filter = filter.copy(countryCode = null, state = null)
                    } else {
                        pick = Pick.COUNTRY
                    }
                },
            )
        }
        scope.item {
            val cur = filter.language
            // A language such as "german" is shown as "German"; the label and on state come from
            // this composition's cur.
            Chip(
                label = cur?.replaceFirstChar { it.uppercase() } ?: "Language",
                on = cur != null,
                // Reads the current filter at click time, since the handler is remembered once.
                onClick = remember {
                    {
                        if (filter.language != null) {
                            filter = filter.copy(language = null)
                        } else {
                            pick = Pick.LANGUAGE
                        }
                    }
                },
            )
        }
        scope.item {
            val cur = filter.tag
            Chip(
                label = cur?.replaceFirstChar { it.uppercase() } ?: "Genre",
                on = cur != null,
                onClick = remember {
                    {
                        if (filter.tag != null) {
                            filter = filter.copy(tag = null)
                        } else {
                            pick = Pick.TAG
                        }
                    }
                },
            )
        }
        scope.item {
            val active = filter.minBitrate > 0
            Chip(
                label = if (active) "≥ ${filter.minBitrate} kbps" else "Bitrate",
                on = active,
                onClick = remember {
                    {
                        // At 320 both this chip and the ≥ 320 chip are on, and tapping either sets
                        // the bitrate back to 0.
                        if (filter.minBitrate > 0) {
                            filter = filter.copy(minBitrate = 0)
                        } else {
                            pick = Pick.BITRATE
                        }
                    }
                },
            )
        }
        scope.item {
            // Never shown as on; it only opens the sort picker and leaves the filter unchanged.
            Chip(
                label = "Sort: ${filter.sort.label}",
                on = false,
                onClick = remember { { pick = Pick.SORT } },
            )
        }
    }

}
