package com.norletia.pro.aviantv

import org.json.JSONObject

// Channel index with lazily built lookups by country, language and category code.
class Index(
    val channels: List<Channel>, val countries: List<Country>,
    val languages: List<Named>, val categories: List<Named>,
    val builtAt: Long, val stats: JSONObject = JSONObject()
) {
    /**
     * Built on first access and never rebuilt; for a duplicate code the last entry wins.
     */
    val countryBy by lazy { countries.associateBy { it.code } }
    val langBy by lazy { languages.associate { it.code to it.name } }
    val catBy by lazy { categories.associate { it.code to it.name } }
}
