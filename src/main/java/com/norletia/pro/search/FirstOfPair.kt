package com.norletia.pro.search

/** Item key selector for filter sections: the section name. */
internal object FirstOfPair : (Pair<String, List<String>>) -> Any? {
    override fun invoke(pair: Pair<String, List<String>>): Any? {
        // Section names must not repeat, since list item keys must be unique.
        return pair.first
    }
}
