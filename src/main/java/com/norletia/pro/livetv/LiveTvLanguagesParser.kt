/*
 * Parses named entries from a Reader via LiveTv.parseNamed, passing the "code" key.
 */
package com.norletia.pro.livetv

import java.io.Reader

object LiveTvLanguagesParser : (Reader) -> List<LiveTv.Named> {
    override fun invoke(it: Reader) = LiveTv.parseNamed(it, "code")
}
