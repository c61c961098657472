package com.norletia.pro.place

import android.content.Context

/**
 * One nearby-POI source in the chain. Failures are reported through the
 * result's `error`; [NearbyChain] also turns a thrown exception into a
 * failed result.
 */
interface NearbyProvider {
    /** Id used in the chain's failure message. */
    val id: String

    /**
     * Finds POIs of [cat] around ([lat],[lon]).
     */
    suspend fun find(ctx: Context, cat: Overpass.Cat, lat: Double, lon: Double): Overpass.Result
}
