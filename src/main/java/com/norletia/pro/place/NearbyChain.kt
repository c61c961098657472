package com.norletia.pro.place

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Nearby-services search across a provider chain. All providers are queried
 * in parallel and their successful results are merged with [NearbyMerge].
 */
object NearbyChain {

    /** The provider chain. */
    @Volatile
    var providers: List<NearbyProvider> = listOf(OsmProvider)

    suspend fun find(ctx: Context, cat: Overpass.Cat, lat: Double, lon: Double): Overpass.Result = coroutineScope {
        // The provider list is read once here, so a list assigned during a search applies only to
        // the next call.
        val settled = providers.map { p ->
            async {
                try {
                    p.find(ctx, cat, lat, lon)
                } catch (e: Throwable) {
                    // The chain survives any provider throwing.
                    Overpass.Result(emptyList(), "${p.id} failed", false)
                }
            }
        }.awaitAll()

        val ok = settled.filter { it.error == null }
        if (ok.isEmpty()) {
            // Every provider failed — surface the first error.
            return@coroutineScope settled.firstOrNull()
                ?: Overpass.Result(emptyList(), "No provider", false)
        }
        // Merging left to right lets earlier providers keep identity and field priority.
        val merged = ok.map { it.list }.reduce { acc, b -> NearbyMerge.merge(acc, b) }
        // stale is an AND: the result counts as stale only if EVERY ok
        // provider is stale.
        Overpass.Result(merged, null, ok.all { it.stale })
    }
}
