package com.norletia.pro.aviantv

/** Channel grid orders, with the label the sort picker and count line show. */
enum class Sort(val label: String) {
    AZ("A–Z"), ZA("Z–A"), COUNTRY("Country"), LANGUAGE("Language"), CATEGORY("Category"),
    RECENT("Recently watched"), FAV("Favourites first"), POPULAR("Most played"),
    STREAMS("Most streams"), NEWEST("Newest"),
}
