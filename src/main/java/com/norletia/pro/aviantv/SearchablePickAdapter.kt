/*
 * List adapter whose rows re-query shown() on every call, so count and contents track its latest
 * result. Each row shows the triple's second value and its grouped third, for example "News
 * (1,234)".
 */
package com.norletia.pro.aviantv

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class SearchablePickAdapter(private val shown: () -> List<Triple<String, String, Int>>, private val activity: MainActivity) : BaseAdapter() {
    override fun getCount() = shown().size
    override fun getItem(position: Int) = shown()[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, v: View?, p: ViewGroup?): View {
        // Reuses a recycled TextView when one is given.
        val tv = (v as? TextView) ?: U.tv(activity, 15f).apply { setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12)) }
        val item = shown()[position]
        tv.text = "${item.second}   (${"%,d".format(item.third)})"
        return tv
    }
}
