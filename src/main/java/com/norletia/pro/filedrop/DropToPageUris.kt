/*
 * Looks up an item's related entries in a map keyed by FileDrop.key.
 */
package com.norletia.pro.filedrop

// Captured-Compose-state lambdas extracted from the Compose bodies

private class DropToPageUris(
    private val ex: HashMap<String, List<com.norletia.pro.filedrop.FileDrop.Item>>
) : (com.norletia.pro.filedrop.FileDrop.Item) -> List<com.norletia.pro.filedrop.FileDrop.Item> {
    /**
     * Items whose key is absent map to an empty list, never to null.
     */
    override fun invoke(d: com.norletia.pro.filedrop.FileDrop.Item): List<com.norletia.pro.filedrop.FileDrop.Item> = ex[com.norletia.pro.filedrop.FileDrop.key(d)] ?: emptyList()
}
