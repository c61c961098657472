/*
 * Key selector that maps every item to null, whatever its value.
 */
package com.norletia.pro.home

val defaultItemKey: ((Any?) -> Any?) = { null }
