/*
 * Points an item's localUri at the file nf, stored as a file-scheme URI string.
 */
package com.norletia.pro.downloads

import android.net.Uri
import java.io.File

class SetFileUriItem(private val nf: File) : (DlItem) -> DlItem { override fun invoke(it: DlItem) = it.copy(contentUri = Uri.fromFile(nf).toString()) }
