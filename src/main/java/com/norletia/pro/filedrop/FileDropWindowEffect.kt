package com.norletia.pro.filedrop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.norletia.pro.ui.mouse.MouseUi

// Panel: clears the panel's MouseUi region when the effect is disposed.
internal object FileDropWindowEffect : (DisposableEffectScope) -> DisposableEffectResult { override fun invoke(e: DisposableEffectScope) = object : DisposableEffectResult { override fun dispose() = MouseUi.clear("filedrop") } }
