/*
 * Tests whether a path names an existing regular file, not a directory.
 */
package com.norletia.pro.downloads

import java.io.File

internal object PlanIsFile : (String) -> Boolean { override fun invoke(path: String): Boolean = File(path).isFile }
