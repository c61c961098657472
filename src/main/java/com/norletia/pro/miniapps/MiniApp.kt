package com.norletia.pro.miniapps

/** A website parked in on-device Mini Apps. */
data class MiniApp(val id: String, val title: String, val url: String, val createdAt: Long)
