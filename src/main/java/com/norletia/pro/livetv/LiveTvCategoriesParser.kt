/*
 * Parses named entries from a Reader via LiveTv.parseNamed, passing the "id" key.
 */
package com.norletia.pro.livetv

import java.io.Reader

object LiveTvCategoriesParser : (Reader) -> List<LiveTv.Named> {
    override fun invoke(it: Reader) = LiveTv.parseNamed(it, "id")
}
