/*
 * Formats a count entry as key, "×", then count; for example, key "mp4" with value 3 gives "mp4
 * ×3".
 */
package com.norletia.pro.downloads

object MoveToTopLabel3 : (Map.Entry<String, Int>) -> CharSequence { override fun invoke(it: Map.Entry<String, Int>) = "${it.key} ×${it.value}" }
