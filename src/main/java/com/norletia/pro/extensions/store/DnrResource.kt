/*
 * Bundles an id, an enabled flag and a path into one immutable value that compares equal by
 * content.
 */
package com.norletia.pro.extensions.store

data class DnrResource(
    val id: String,
    val enabled: Boolean,
    val path: String
)
