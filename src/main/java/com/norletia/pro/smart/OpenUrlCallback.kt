/*
 * Navigates by running JavaScript that assigns location.href, with the URL JSON-quoted as a string
 * literal.
 */
package com.norletia.pro.smart

import org.json.JSONObject

object OpenUrlCallback : (String) -> Unit { override fun invoke(u: String) { HabitFlow.runJs("location.href=" + JSONObject.quote(u) + ";") } }
