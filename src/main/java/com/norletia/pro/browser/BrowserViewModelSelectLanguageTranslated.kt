package com.norletia.pro.browser

import com.norletia.pro.search.NorletiaSearch
import com.norletia.pro.search.QueryTranslit
import com.norletia.pro.translate.OnDeviceTranslate

/**
 * Select-to-search auto-translate: offline [QueryTranslit] table first, then
 * [NorletiaSearch], then the on-device translator. Failures of the first two routes
 * fall through to the next one.
 */
private suspend fun translateSelectedLanguage(source: String, code: String): String? =
    runCatching { QueryTranslit.toLanguage(source, code)?.text }.getOrNull()
        ?: runCatching { NorletiaSearch.translateQueryOrNull(source, code) }.getOrNull()
        ?: OnDeviceTranslate.translate(source, code)
