package com.norletia.pro.datasaver

/** Data Saver level; [label] is the name shown to the user. */
enum class DataSaverMode(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order of values().
     */
    OFF("Off"),

    SMART("Smart"),

    EXTREME("Extreme"),
}
