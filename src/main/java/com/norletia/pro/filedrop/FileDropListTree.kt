/*
 * Lists the direct children of one document in a Storage Access Framework tree and returns them in
 * FileDrop.sorted order. With a null docId it lists the tree's root document. Each child keeps its
 * document id and the tree URI, so passing that id back in lists the next level down. A failed
 * query returns whatever rows were read before the failure.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

internal suspend fun fileDropListTree(
    docId: String?,
    tree: Uri,
    ctx: Context,
): List<FileDrop.Item> {
    val items = mutableListOf<FileDrop.Item>()
    try {
        val parentId = docId ?: DocumentsContract.getTreeDocumentId(tree)
        val u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        ctx.contentResolver.query(
            u,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            ),
            null,
            null,
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a document id are skipped, since the id is needed for both the URI
                // and later navigation.
                val id = c.getString(0) ?: continue
                val mime = c.getString(2) ?: "application/octet-stream"
                val dir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                // Directories get no content URI and are reached through docId instead, while a
                // null size column becomes -1 to mark an unknown size.
                items +=
                    FileDrop.Item(
                        name = c.getString(1) ?: id,
                        uri = if (dir) null else DocumentsContract.buildDocumentUriUsingTree(tree, id),
                        mime = mime,
                        size = if (c.isNull(3)) -1L else c.getLong(3),
                        dir = dir,
                        docId = id,
                        tree = tree,
                    )
            }
        }
    } catch (t: Throwable) {
        // listing failed; keep what was read so far
    }
    return FileDrop.sorted(items)
}
