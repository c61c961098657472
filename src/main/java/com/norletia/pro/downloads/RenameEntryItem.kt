/*
 * fileName takes the new name, while name drops only the last extension: "a.b.mp4" gives "a.b".
 */
package com.norletia.pro.downloads

class RenameEntryItem(private val newName: String) : (DlItem) -> DlItem {
    override fun invoke(it: DlItem) = it.copy(fileName = newName, title = newName.substringBeforeLast('.'))
}
