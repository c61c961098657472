/*
 * Reports whether an entry with the given name exists directly inside dir, resolving the name
 * relative to it.
 */
package com.norletia.pro.downloads

import java.io.File

class FileExistsCheck2(private val dir: File) : (String) -> Boolean { override fun invoke(it: String) = File(dir, it).exists() }
