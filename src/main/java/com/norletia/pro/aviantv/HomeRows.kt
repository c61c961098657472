/*
 * Builds the ordered home-screen rows from an Index. Each Row holds a title, a slice of channels
 * and a click action that sets activity.filter and selects a bottom-nav tab. Rows are appended in
 * a fixed order, and any group with no matching channels gets no row, so the list can be empty.
 * Actions read activity.filter.sort when clicked, so the current sort carries over into the new
 * filter.
 */
package com.norletia.pro.aviantv

import com.norletia.pro.aviantv.MainActivity.Row
import java.util.Locale

// Home screen rows: recents and favourites first, then rows by country, language,
// audio, source, playlist and category. Each row's action opens the matching tab.
internal fun buildHomeRows(index: Index, activity: MainActivity): List<Row> {
        val all = index.channels
        // The id map keeps recents in Repo.recents order and drops ids no longer present in the
        // index.
        val byId = all.associateBy { it.id }
        val rows = mutableListOf<Row>()
        Repo.recents.mapNotNull { byId[it] }.takeIf { it.isNotEmpty() }
            ?.let { rows += Row("▶ Continue watching", it.take(30)) { activity.nav.selectedItemId = 3 } }
        // Favourites are capped at 40 after sorting by sortKey, while recents are capped at 30.
        all.filter { it.id in Repo.favourites }.takeIf { it.isNotEmpty() }
            ?.let { rows += Row("★ Favourites", it.sortedBy { c -> c.sortKey }.take(40)) { activity.nav.selectedItemId = 2 } }

        // Channels from the device's country.
        val loc = Locale.getDefault()
        // The country is uppercased to match channel country codes; for example, locale en_IN
        // gives "IN".
        val cc = loc.country.uppercase()
        all.filter { it.country == cc }.takeIf { it.isNotEmpty() }?.let {
            // Falls back to the raw code when the index has no country entry.
            val cname = index.countryBy[cc]?.name ?: cc
            rows += Row("${U.flag(cc)} Channels in $cname (${it.size})", activity.top(it)) {
                activity.filter = Filter(country = cc, sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        // Channels in the device language, skipped for English.
        val lang3 = loc.isO3Language
        // isO3Language returns a three-letter code, such as "hin" or "eng", which is the form
        // stored in channel language lists.
        if (lang3 != "eng") index.channels.filter { lang3 in it.languages }.takeIf { it.isNotEmpty() }?.let {
            rows += Row("🗣 ${index.langBy[lang3] ?: lang3} (${it.size})", activity.top(it)) {
                activity.filter = Filter(language = lang3, sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        // Channels with Hindi audio.
        all.filter { Health.hasLang(it, "hin") }.takeIf { it.isNotEmpty() }?.let {
            // "%,d" groups digits by the default locale, so 1234 shows as "1,234" under an English
            // locale.
            rows += Row("🎧 Hindi audio (${"%,d".format(it.size)})", activity.top(it)) {
                // copy keeps the other current filter fields but clears query and country.
                activity.filter = activity.filter.copy(audio = "hin", query = "", country = null, sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        // Channels with Bangla audio.
        all.filter { Health.hasLang(it, "ben") }.takeIf { it.isNotEmpty() }?.let {
            rows += Row("🎧 Bangla audio (${"%,d".format(it.size)})", activity.top(it)) {
                activity.filter = activity.filter.copy(
                    audio = "ben", query = "", country = null, sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        // Channels with more than one audio track.
        all.filter { Health.multiAudio(it) }.takeIf { it.isNotEmpty() }?.let {
            rows += Row("🎧 Multi-audio (${"%,d".format(it.size)})", activity.top(it)) {
                activity.filter = activity.filter.copy(audio = "multi", query = "", country = null, sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        // One row per source with at least 10 channels.
        Sources.LIST.forEach { src ->
            val xs = all.filter { it.source == src.id }
            // Only sources with at least 10 channels get a row, so a source with 9 channels is
            // left out.
            if (xs.size >= 10) rows += Row("📡 ${src.name} (${"%,d".format(xs.size)})", activity.top(xs)) {
                activity.filter = Filter(source = src.id, sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        Repo.playlists().forEach { pl ->
            val xs = all.filter { it.source == "pl:${pl.id}" }
            // Playlist rows take the first 40 channels in index order instead of going through
            // activity.top.
            if (xs.isNotEmpty()) rows += Row("📃 ${pl.name} (${xs.size})", xs.take(40)) {
                activity.filter = Filter(source = "pl:${pl.id}", sort = activity.filter.sort)
                activity.nav.selectedItemId = 1
            }
        }

        // Categories: preferred ones in fixed order, the rest by channel count.
        val byCat = HashMap<String, MutableList<Channel>>()
        // A channel with several categories is added to the list of each one.
        all.forEach { c -> c.categories.forEach { byCat.getOrPut(it) { mutableListOf() }.add(c) } }
        val catOrder = listOf("news","entertainment","movies","sports","kids","music","documentary","general","religious")
        // Preferred categories sort by their catOrder position, and all others get 99, so they
        // come after. Ties are broken by larger count first; for example, "weather" with 50 and
        // "cooking" with 80 both get key 99, so cooking comes first.
        byCat.entries.sortedWith(compareBy({ catOrder.indexOf(it.key).let { i -> if (i < 0) 99 else i } }, { -it.value.size }))
            .forEach { (cat, xs) ->
                val name = index.catBy[cat] ?: cat.replaceFirstChar { it.uppercase() }
                rows += Row("$name (${"%,d".format(xs.size)})", activity.top(xs)) {
                    activity.filter = Filter(category = cat, sort = activity.filter.sort)
                    activity.nav.selectedItemId = 1
                }
            }
        return rows
    }
