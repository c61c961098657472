package com.norletia.pro.nextgen

/** Stable key for the quick actions editor list: the action's enum name. */
internal object QuickActionKey : (QuickAction) -> Any {
    /**
     * Enum names are unique and survive reordering, so moved rows keep their state.
     */
    override fun invoke(it: QuickAction): Any = it.name
}
