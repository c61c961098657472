package com.norletia.pro.ui.components

import com.norletia.pro.search.PersonalSuggest
import com.norletia.pro.search.Suggest

/** Linhas de sugestão pessoais: vazias sem texto, filtradas pelo texto escrito caso contrário. */
internal fun personalSuggestRows(
    t: String,
    incognito: Boolean,
    hist: List<Pair<String, String>>
): List<Suggest.Item> =
    if (t.isEmpty()) PersonalSuggest.emptyRows(incognito) else PersonalSuggest.typedRows(t, hist, incognito)
