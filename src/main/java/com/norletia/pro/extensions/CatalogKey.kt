/*
 * Keys catalog entries as "c" plus the id, for example "c7".
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.CatalogExt

private object CatalogKey : (CatalogExt) -> Any {
    override fun invoke(it: CatalogExt): Any = "c${it.id}"
}
