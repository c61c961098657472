package com.norletia.pro.livetv

/** "value<TAB>key" for one entry of the dead list. */
private object DeadEntryText : (Map.Entry<String, Long>) -> CharSequence {
    /**
     * For example, value 42 with key "a" gives "42\ta".
     */
    override fun invoke(it: Map.Entry<String, Long>) = "${it.value}\t${it.key}"
}
