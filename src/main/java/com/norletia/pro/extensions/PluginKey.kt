/*
 * Keys plugin manifests as "p" plus the id, for example "px".
 */
package com.norletia.pro.extensions

import com.norletia.pro.mirror.NxtManifest

private object PluginKey : (NxtManifest) -> Any {
    override fun invoke(it: NxtManifest): Any = "p${it.id}"
}
