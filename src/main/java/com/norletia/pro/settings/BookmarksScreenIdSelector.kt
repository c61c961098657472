package com.norletia.pro.settings

import com.norletia.pro.data.model.Bookmark

// Uses the bookmark id as the stable list item key.
internal object BookmarksScreenIdSelector : (Bookmark) -> Any {
    override fun invoke(it: Bookmark): Any {
        // Ids must be unique in the list, since a lazy list rejects duplicate keys.
        return it.id
    }
}
