package com.norletia.pro.place

import android.content.Context

/** Движок поиска мест рядом на Overpass/OSM. */
object OsmProvider : NearbyProvider {
    /**
     * Identifier of this provider among NearbyProvider implementations.
     */
    override val id = "osm"
    override suspend fun find(ctx: Context, cat: Overpass.Cat, lat: Double, lon: Double): Overpass.Result =
        Overpass.nearby(ctx, cat, lat, lon)
}
