package com.norletia.pro.ui.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.norletia.pro.i18n.AppLang

/** Libellé traduit du bouton « Close » du sélecteur de langue. */
internal class LanguagePickerCloseLabel(
    private val lang: AppLang,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The "Close" key is looked up in the current language on each recomposition.
        Text(lang.t("Close"))
    }
}
