/*
 * Ends the editor by calling finish on the captured activity when invoked.
 */
package com.norletia.pro.editor


internal class DiscardEditsAction(private val activity: ImageEditorActivity): () -> Unit{
    override fun invoke(){
        activity.finish()
    }
}
