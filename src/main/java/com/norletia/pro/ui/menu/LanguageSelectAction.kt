package com.norletia.pro.ui.menu

import android.content.Context

import com.norletia.pro.i18n.AppLang

/** Clic : règle la langue choisie puis appelle onDone. */
internal class LanguageSelectAction(
    private val lang: AppLang,
    private val context: Context,
    private val code: String,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The language is set before onDone runs, so the callback already sees the new code.
        lang.set(context, code)
        onDone()
    }
}
