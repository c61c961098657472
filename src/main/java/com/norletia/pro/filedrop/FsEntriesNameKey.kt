/*
 * Gives each file's lowercased name, so ordering by it ignores letter case.
 */
package com.norletia.pro.filedrop

import java.io.File

internal val fsEntriesNameKey = { f: File -> f.name.lowercase() }
