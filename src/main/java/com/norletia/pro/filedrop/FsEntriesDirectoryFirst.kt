/*
 * Yields false for directories; sorted ascending, false precedes true, so folders come first.
 */
package com.norletia.pro.filedrop

import java.io.File

internal val fsEntriesDirectoryFirst = { f: File -> !f.isDirectory }
