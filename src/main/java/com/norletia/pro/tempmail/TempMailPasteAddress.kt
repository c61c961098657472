package com.norletia.pro.tempmail

/** Passes the current box's address, if any, to [onPaste]. */
internal class TempMailPasteAddress(
    private val ui: TempMailUi,
    private val onPaste: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Does nothing when there is no box or no address.
        ui.box?.address?.let { onPaste(it) }
    }
}
