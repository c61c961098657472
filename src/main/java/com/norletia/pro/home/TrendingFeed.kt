/*
 * Holds a fixed in-memory catalogue of trending events keyed by palette theme id and hands them
 * out either by theme or in round-robin order. A single shared cursor, idx, drives both lookups:
 * nextEvent returns the event under the cursor and then advances it, while current reads the
 * cursor without moving it. So calling current right after nextEvent gives the event that the next
 * nextEvent call will return. eventForTheme always produces an event, building one from the
 * palette registry for ids not in the list. The Pair helpers expose only topic and summary.
 */
package com.norletia.pro.home

import com.norletia.pro.ui.theme.TrendingPalettes

/** Trending events — one palette theme per event (themeId must match [com.norletia.pro.ui.theme.TrendingPalettes]). */
object TrendingFeed {

    /**
     * List order sets the round-robin sequence, and eventForTheme returns the first entry whose
     * themeId matches.
     */
    private val events = listOf(
        TrendingEvent("ai", "AI Assistants Everywhere", "New multimodal models reshape how people search and shop online."),
        TrendingEvent("foldables", "Foldable Phone Wave", "Major OEMs push thinner foldables with all-day batteries."),
        TrendingEvent("green", "Green Energy Surge", "Solar and EV adoption hit fresh weekly highs worldwide."),
        TrendingEvent("cricket", "Cricket World Buzz", "Fans track live scores and highlights across regions."),
        TrendingEvent("monsoon", "Monsoon Travel Deals", "Flight and hotel prices dip for weekend getaways."),
        TrendingEvent("budget_phones", "Budget Smartphones 5G", "Sub-₹15k 5G devices dominate comparison searches."),
        TrendingEvent("space", "Space Launch Week", "Reusable rockets and satellite internet trends climb."),
        TrendingEvent("festive", "Festive Fashion", "Ethnic wear and sneakers spike across marketplaces."),
        TrendingEvent("finance", "Market Movers", "Fintech and stock-screen traffic spikes on earnings week."),
        TrendingEvent("gaming", "Esports Night", "Live tournament streams and gaming gear searches climb."),
        TrendingEvent("health", "Wellness Wave", "Fitness wearables and telehealth topics trend upward."),
        TrendingEvent("food", "Foodie Weekend", "Delivery apps and recipe searches surge for the weekend."),
        TrendingEvent("bloom_garden", "Flower Season", "Floral aesthetics and garden trends bloom across feeds."),
        TrendingEvent("forest_canopy", "Nature Escape", "Forest trails and leaf motifs lead lifestyle searches."),
        TrendingEvent("stadium_roar", "Sports Night", "Stadium energy and match highlights trend worldwide."),
        TrendingEvent("red_carpet", "Celebrity Week", "Red-carpet looks and celebrity news dominate."),
        TrendingEvent("monsoon_mist", "Rainy Mood", "Monsoon travel and cozy indoor trends rise."),
        TrendingEvent("starfield", "Cosmic Events", "Astronomy nights and launch livestreams climb."),
        TrendingEvent("flowers", "Bloom Feed", "Flower photography and décor ideas trend."),
        TrendingEvent("leaves", "Autumn Leaves", "Foliage photography and outdoor escapes rise."),
        TrendingEvent("sports", "Game Day", "Live sports and gear comparisons spike."),
        TrendingEvent("celebrity", "Star Watch", "Celebrity interviews and fashion moments trend."),
        TrendingEvent("people", "People Stories", "Human-interest stories and culture trends climb."),
        TrendingEvent("nature", "Wild Earth", "Wildlife and nature documentaries surge."),
        TrendingEvent("events", "World Pulse", "Trending global events shape the day’s mood."),
    )

    /**
     * Cursor shared by nextEvent and current; nextEvent's modulo wrap keeps it within 0 until
     * events.size.
     */
    @Volatile
    private var idx = 0

    fun getEvents(): List<TrendingEvent> = events

    /**
     * Returns the event under the cursor, then advances with wrap-around; with the 25 entries
     * here, idx 24 returns the last event and resets idx to 0.
     */
    fun nextEvent(): TrendingEvent {
        val event = events[idx % events.size]
        idx = (idx + 1) % events.size
        return event
    }

    fun current(): TrendingEvent = events[idx % events.size]

    /**
     * Linear search by themeId. On a miss, the fallback uses the palette's display name as its
     * topic and builds its summary from the palette's motif label, or from the raw id when that
     * label is blank.
     */
    fun eventForTheme(themeId: String): TrendingEvent =
        events.find { it.themeId == themeId }
            ?: TrendingEvent(
                themeId,
                TrendingPalettes.displayName(themeId),
                "NxT PrO rich theme · ${TrendingPalettes.byId(themeId).motifLabel.ifBlank { themeId }}",
            )

    /**
     * Moves the shared cursor exactly as nextEvent does, whereas currentTopic leaves it in place.
     */
    fun nextTopic(): Pair<String, String> = nextEvent().let { it.topic to it.summary }

    fun currentTopic(): Pair<String, String> = current().let { it.topic to it.summary }
}
