// Stand-in for Compose's downloadable Google Fonts (androidx.compose.ui:ui-text-google-fonts), which no registry
// here serves: GoogleFont, GoogleFont.Provider and Font(...) as the app calls them. The font is asked for through
// the font provider named (androidx.core FontsContractCompat); where no such provider is installed, as here, the
// request fails and Compose draws the text in the family's fallback, the default font.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.annotation.ArrayRes
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class GoogleFont(val name: String, val bestEffort: Boolean = true) {
    init { require(name.isNotEmpty()) { "name cannot be empty" } }

    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        @ArrayRes val certificates: Int,
    )
}

fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): androidx.compose.ui.text.font.Font = GoogleFontImpl(googleFont, fontProvider, weight, style)

private class GoogleFontImpl(
    val googleFont: GoogleFont,
    val provider: GoogleFont.Provider,
    override val weight: FontWeight,
    override val style: FontStyle,
) : AndroidFont(FontLoadingStrategy.Async, Loader, FontVariation.Settings()) {
    /** The provider's query, e.g. "name=Exo 2&weight=800&italic=0&besteffort=true". */
    fun query() = "name=${googleFont.name}&weight=${weight.weight}&italic=${if (style == FontStyle.Italic) 1 else 0}" +
        "&besteffort=${googleFont.bestEffort}"

    fun request() = FontRequest(provider.providerAuthority, provider.providerPackage, query(), provider.certificates)

    override fun toString() = "Font(GoogleFont(\"${googleFont.name}\"), weight=$weight, style=$style)"
}

private object Loader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? =
        throw UnsupportedOperationException("Google Fonts load only asynchronously")

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? {
        val f = font as GoogleFontImpl
        return suspendCancellableCoroutine { cont ->
            FontsContractCompat.requestFont(context, f.request(), object : FontsContractCompat.FontRequestCallback() {
                override fun onTypefaceRetrieved(typeface: Typeface) { cont.resume(typeface) }
                override fun onTypefaceRequestFailed(reason: Int) {
                    cont.resumeWithException(IllegalStateException("Font request for $f failed (reason $reason)"))
                }
            }, Handler(Looper.getMainLooper()))
        }
    }
}
