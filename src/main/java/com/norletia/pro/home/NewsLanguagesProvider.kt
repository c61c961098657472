/*
 * The top-code set keeps a language from appearing twice. The list is rebuilt from
 * LangCodes.languages() on every newsLangsList() call.
 */
package com.norletia.pro.home

import com.norletia.pro.lang.LangCodes

import kotlin.Pair

/** NEWS_LANGS_TOP then all other [LangCodes.languages] (except `zh`), order-preserved. */
private val NewsLanguagesProvider: () -> List<Pair<String, String>> = {
    val topCodes = NEWS_LANGS_TOP.map { it.first }.toSet()
    NEWS_LANGS_TOP + LangCodes.languages().filter { (code, _) -> code !in topCodes && code != "zh" }
}

internal fun newsLangsList(): List<Pair<String, String>> = NewsLanguagesProvider()
