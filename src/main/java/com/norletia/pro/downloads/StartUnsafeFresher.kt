package com.norletia.pro.downloads

/** Adopt the player's fresh link and note the retry. */
internal class StartUnsafeFresher(private val fresher: String) : (DlItem) -> DlItem {
    /**
     * Only url and error change. Status and progress stay as they are.
     */
    override fun invoke(q: DlItem) = q.copy(url = fresher,
        error = "Link expired — retrying with the player's fresh link…")
}
