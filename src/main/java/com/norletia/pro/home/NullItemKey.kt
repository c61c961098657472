/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.norletia.pro.home

val NullItemKey: (Any?) -> Void? = { null }
