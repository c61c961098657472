/*
 * Grid key for installed extensions: the id prefixed with "i", so id "abc" gives "iabc".
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.InstalledExt

internal object InstalledExtKey : (InstalledExt) -> Any {
    override fun invoke(ext: InstalledExt) = "i${ext.id}"
}
