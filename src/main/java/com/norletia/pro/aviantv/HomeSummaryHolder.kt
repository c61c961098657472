package com.norletia.pro.aviantv

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

/** View holder wrapping the Home summary line. */
class HomeSummaryHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
