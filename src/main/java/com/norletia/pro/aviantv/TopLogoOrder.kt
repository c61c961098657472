/*
 * Sort key that ranks channels with a logo (0) before those without (1).
 */
package com.norletia.pro.aviantv

internal object TopLogoOrder : (Channel) -> Comparable<*> {
    override fun invoke(c: Channel): Comparable<*> = if (c.logo != null) 0 else 1
}
