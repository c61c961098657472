package com.norletia.pro.extensions.store

/** A catalog extension: parsed manifest + where its files live. */
data class CatalogExt(
    val id: String,
    val manifest: ExtManifest,
    val asset: String,
    val category: String,
)
