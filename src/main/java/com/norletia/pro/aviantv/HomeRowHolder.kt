package com.norletia.pro.aviantv

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

/** View holder wrapping a Home row layout. */
class HomeRowHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
