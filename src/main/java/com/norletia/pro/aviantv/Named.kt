package com.norletia.pro.aviantv

/** A code with its display name (language, category). */
data class Named(val code: String, val name: String)
