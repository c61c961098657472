/*
 * Sort key that places favourites (0) ahead of every other channel (1).
 */
package com.norletia.pro.aviantv

internal object TopFavouriteOrder : (Channel) -> Comparable<*> {
    override fun invoke(c: Channel): Comparable<*> = if (Repo.favourites.contains(c.id)) 0 else 1
}
