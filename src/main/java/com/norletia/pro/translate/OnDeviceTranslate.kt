package com.norletia.pro.translate

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.TimeUnit

/**
 * On-device text translation using Google ML Kit. The source language is
 * identified on-device and the translation model for the language pair is
 * downloaded if needed. Synchronous by design — the caller invokes it off the
 * main thread. Returns null on any failure or a blank result; text already in
 * the target language is returned unchanged.
 */
object OnDeviceTranslate {
    fun translate(text: String, targetTag: String): String? = try {
        // The region subtag is dropped, so "pt-BR" looks up "pt". An unsupported tag throws, and
        // the outer catch turns that into null.
        val target = TranslateLanguage.fromLanguageTag(targetTag.substringBefore('-').lowercase())
            ?: throw IllegalStateException("unsupported")
        val langId = LanguageIdentification.getClient()
        val detected = try {
            // A failed or timed-out identification (8 s) is treated as "und" rather than failing
            // the whole call.
            Tasks.await(langId.identifyLanguage(text), 8, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            "und"
        } finally {
            try { langId.close() } catch (_: Throwable) {}
        }
        // An undetermined or unsupported detected language falls back to English as the source.
        val source = (if (detected == "und") null
        else TranslateLanguage.fromLanguageTag(detected.substringBefore('-'))) ?: "en"
        if (source == target) text else {
            val client = Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(target)
                    .build()
            )
            try {
                // A download that exceeds 90 s throws a TimeoutException, so the result is null.
                Tasks.await(client.downloadModelIfNeeded(DownloadConditions.Builder().build()), 90, TimeUnit.SECONDS)
                val result = Tasks.await(client.translate(text), 20, TimeUnit.SECONDS)
                result?.takeIf { it.isNotBlank() }
            } finally {
                try { client.close() } catch (_: Throwable) {}
            }
        }
    } catch (e: Throwable) {
        null
    }
}
