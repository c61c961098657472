package com.norletia.pro.mirror

/** A dApp declared inside an installed NXT package. */
data class NxtManifest(
    val id: String,
    val name: String,
    val version: String,
    val category: String,
    val icon: String,
    val price: String,
    val description: String,
    val entry: String,     // file inside the package to open
    val size: String,
    val type: String
)
