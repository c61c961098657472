// Stand-in for ML Kit language identification (com.google.mlkit:language-id), which no registry here serves: the
// members the app calls. Its model ships only in the library's native part, so identifying fails and the caller
// takes its fallback ("und").
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import java.io.Closeable

class LanguageIdentifier internal constructor() : Closeable {
    fun identifyLanguage(text: String): Task<String> =
        Tasks.forException(MlKitException("Language identification model is unavailable here", MlKitException.UNAVAILABLE))
    override fun close() {}

    companion object { const val UNDETERMINED_LANGUAGE_TAG = "und" }
}

object LanguageIdentification {
    @JvmStatic fun getClient() = LanguageIdentifier()
}
