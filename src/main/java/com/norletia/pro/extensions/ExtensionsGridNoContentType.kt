package com.norletia.pro.extensions

/* Lazy grid content lambdas for the plug-in grid */

internal object ExtensionsGridNoContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Void? = null
}
