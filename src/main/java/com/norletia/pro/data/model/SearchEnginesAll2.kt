/*
 * Returns the base engines followed by the extra ones, giving each engine whose id is in the
 * reparent map that map's parentId.
 */
package com.norletia.pro.data.model

object SearchEnginesAll2 : () -> List<SearchEngine> {
    override fun invoke(): List<SearchEngine> {
        val extra = SearchEnginesExtra.all
        val engines = (SearchEngines.base + extra).map { engine ->
            val parent = SearchEnginesExtra.reparent[engine.id]
            if (parent != null) engine.copy(parentId = parent) else engine
        }
        return engines
    }
}
