/*
 * Plain value holder for a country: its code, name, flag and language list.
 */
package com.norletia.pro.aviantv

data class Country(
    val code: String,
    val name: String,
    val flag: String,
    val languages: List<String>
)
