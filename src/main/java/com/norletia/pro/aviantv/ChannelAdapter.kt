package com.norletia.pro.aviantv

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

/**
 * The shared channel cell list: [ListAdapter] + DiffUtil.
 *
 * [onClick] gets the clicked channel together with the current list. [fixedWidthDp] is handed
 * to the view holder when a cell is created. [onLong] handles a long press on a cell.
 */
internal class ChannelAdapter(
    private val fixedWidthDp: Int?,
    private val idx: () -> Index,
    private val onClick: (Channel, List<Channel>) -> Unit,
    private val onLong: (Channel) -> Unit,
) : ListAdapter<Channel, ChannelVH>(
    object : DiffUtil.ItemCallback<Channel>() {
        override fun areItemsTheSame(a: Channel, b: Channel) = a.id == b.id
        // contents count as unchanged only for the very same instance
        override fun areContentsTheSame(a: Channel, b: Channel) = a === b
    },
) {
    init {
        // item ids come from the channel id
        setHasStableIds(true)
    }

    override fun getItemId(position: Int) = getItem(position).id.hashCode().toLong()

    override fun onCreateViewHolder(p: ViewGroup, v: Int) = ChannelVH.create(p, fixedWidthDp)

    override fun onBindViewHolder(h: ChannelVH, i: Int) {
        val item = getItem(i)
        h.bind(item, idx())
        h.root.setOnClickListener { onClick(item, currentList) }
        // The long press is always consumed.
        h.root.setOnLongClickListener { onLong(item); true }
    }

    /** With payloads, only the badges are rebound ([ChannelVH.bindBadges]). */
    override fun onBindViewHolder(h: ChannelVH, i: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) onBindViewHolder(h, i)
        else h.bindBadges(getItem(i))
    }
}
