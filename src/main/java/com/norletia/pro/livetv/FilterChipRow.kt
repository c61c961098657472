/*
 * Adds six chip items to a lazy list that show and edit the shared live TV filter: favourites,
 * country, language, region, category and sort. Each chip reads the filter state for its label and
 * on-state. The region and category chips clear their field when it is set, and otherwise write
 * the pick state so a picker can open elsewhere. The optional index supplies display names.
 */
package com.norletia.pro.livetv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FilterChipRow(
    private val filter: MutableState<LiveTv.Filter>,
    private val index: LiveTv.Index?,
    private val pick: MutableState<Pick?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            with(FavouritesChipItem(filter)) { Content() }
        }
        scope.item {
            with(CountryChipItem(filter, index, pick)) { Content() }
        }
        scope.item {
            val language = filter.value.language

            Chip(
                label =
                    if (language != null) {
                        // With no index the map is empty, so the label falls back to the raw code;
                        // e.g. a code "de" missing from the map shows "de".
                        val nameByCode = index?.languageName ?: emptyMap()

                        nameByCode[language] ?: language
                    } else {
                        "Language"
                    },
                on = filter.value.language != null,
                onClick = remember { LanguageChipAction(filter, pick) },
            )
        }
        scope.item {
            val region = filter.value.region

            Chip(
                label =
                    if (region != null) {
                        val regions = index?.regions ?: emptyList()

                        // The first region with a matching code wins; an unknown code or a null
                        // index shows the stored code itself.
                        regions
                            .find { it.code == region }
                            ?.name
                            ?: region
                    } else {
                        "Region"
                    },
                on = filter.value.region != null,
                onClick = remember<() -> Unit> {
                    {
                        // Reads the state at click time rather than the value from composition,
                        // since remember keeps this lambda across recompositions.
                        if (filter.value.region != null) {
                            val value = filter.value

                            // copy keeps every other filter field and resets only region.
                            filter.value =
                                value.copy(
                                    region = null,
                                )
                        } else {
                            // Only the pick state changes here; the filter stays as it is.
                            pick.value = Pick.REGION
                        }
                    }
                },
            )
        }
        scope.item {
            val category = filter.value.category

            Chip(
                label =
                    if (category != null) {
                        val categories = index?.categories ?: emptyList()

                        categories
                            .find { it.code == category }
                            ?.name
                            ?: category
                    } else {
                        "Category"
                    },
                on = filter.value.category != null,
                onClick = remember<() -> Unit> {
                    {
                        // Same clear-or-pick logic as the region chip, applied to category.
                        if (filter.value.category != null) {
                            val value = filter.value

                            filter.value =
                                value.copy(
                                    category = null,
                                )
                        } else {
                            pick.value = Pick.CATEGORY
                        }
                    }
                },
            )
        }
        // The sort chip is never shown as on, and every tap opens the sort pick.
        scope.item {
            Chip(
                label = "Sort: ${filter.value.sort.label}",
                on = false,
                onClick = remember<() -> Unit> {
                    {
                        pick.value = Pick.SORT
                    }
                },
            )
        }
    }
}
