/*
 * Filters a fixed item list whenever the search text changes. It writes the matches into the
 * shared shown reference, which the adapter reads, then tells the adapter to redraw.
 */
package com.norletia.pro.aviantv

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class SearchTextWatcher(
    private val shown: Ref.ObjectRef<List<Triple<String, String, Int>>>,
    private val items: List<Triple<String, String, Int>>,
    private val ad: SearchablePickAdapter
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val n = Repo.norm(s.toString())
        // An item stays if the query appears in its normalized second field or its lowercased
        // first field.
        shown.element = items.filter { Repo.norm(it.second).contains(n) || it.first.lowercase().contains(n) }
        ad.notifyDataSetChanged()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
