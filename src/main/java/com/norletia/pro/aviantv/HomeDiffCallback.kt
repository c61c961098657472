package com.norletia.pro.aviantv

import androidx.recyclerview.widget.DiffUtil

/**
 * Diffs the Home rows. Position 0 is the header; row i sits at adapter
 * position i + 1. Rows match by [MainActivity.HomeAdapter.key] and have the
 * same contents when their titles and channel ids are equal.
 */
internal class HomeDiffCallback(
    private val oldRows: List<MainActivity.Row>,
    private val newRows: List<MainActivity.Row>,
    private val adapter: MainActivity.HomeAdapter,
    private val oldHeader: String,
    private val header: String,
) : DiffUtil.Callback() {
    /**
     * One extra slot for the header at position 0, so 3 rows give a size of 4.
     */
    override fun getOldListSize(): Int = oldRows.size + 1
    override fun getNewListSize(): Int = newRows.size + 1
    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean = when {
        oldPosition == 0 && newPosition == 0 -> true
        // The header never matches a row, so it cannot move into a row's slot.
        oldPosition == 0 || newPosition == 0 -> false
        else -> adapter.key(oldRows[oldPosition - 1]) == adapter.key(newRows[newPosition - 1])
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        // This is only called for matched items, so position 0 here pairs with the header and only
        // its text decides.
        if (oldPosition == 0) return oldHeader == header
        val old = oldRows[oldPosition - 1]; val new = newRows[newPosition - 1]
        // Ids are compared in order, so a reordered row counts as changed.
        return old.title == new.title && old.list.map { it.id } == new.list.map { it.id }
    }
}
