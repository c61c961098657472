/*
 * Maps a KbLang to its englishName, returned as a CharSequence.
 */
package com.norletia.pro.settings

import com.norletia.pro.keyboard.KbLang

private object KbLangEnglishName : (KbLang) -> CharSequence {
    override fun invoke(it: KbLang): CharSequence = it.englishName
}
