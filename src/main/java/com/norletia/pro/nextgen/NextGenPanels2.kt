/*
 * Builds the browser's bottom-sheet panels: asking the AI about a page, video or image,
 * translating the selected text, Mini App shortcuts, tracked prices and the quick-actions editor.
 * The panels read the current tab through the view model and run JavaScript in it with
 * evalInActiveTab, whose result arrives in a callback, so multi-step reads are nested. AskPanel
 * sends an AskContext to AiRouter and, when the AI fails, falls back to extractiveSummary over the
 * page text. One-shot requests are handed in through NextGen.askImage and NextGen.askPreset, which
 * each panel clears as it consumes them. Settings and tracked items live in the singletons
 * MiniApps, PriceTracker and NextGen; the panels read from them and write back to them.
 */
package com.norletia.pro.nextgen

import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.SendAndArchive
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import com.norletia.pro.ai.AiRouter
import com.norletia.pro.ai.AskContext
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.backend.NorletiaBackend
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleOverflowMenu
import com.norletia.pro.browser.activePageTitle
import com.norletia.pro.browser.activePageUrl
import com.norletia.pro.browser.evalInActiveTab
import com.norletia.pro.ui.theme.Glass
import java.io.ByteArrayOutputStream
import java.net.URL
import com.norletia.pro.home.HomeIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Script that returns the page's visible body text, cut to 60,000 characters. It returns an empty
 * string when there is no body or the read throws, so callers always get a string to work with.
 */
const val PAGE_TEXT_JS =
    "(function(){try{var t=(document.body&&document.body.innerText)||'';return t.slice(0,60000);}catch(e){return '';}})()"

/**
 * Script that returns the current text selection as a string, cut to 5,000 characters, or an empty
 * string on error. TranslateSelectionPanel treats that empty result as "nothing selected".
 */
const val SELECTION_JS =
    "(function(){try{return String(window.getSelection()||'').slice(0,5000);}catch(e){return '';}})()"

/**
 * Puts plain text on the system clipboard under the label "NorleTia".
 */
fun copyText(ctx: Context, text: String) {
    // Any failure, such as the clipboard service being unavailable, is swallowed, so callers toast
    // "Copied" without checking the result.
    runCatching {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("NorleTia", text))
    }
}

// Loads an image (web URL or content Uri) and returns it as a JPEG data URL, or null on failure.
private suspend fun loadImageDataUrl(ctx: Context, data: Any?): String? {
    // Any exception from loading or encoding ends in getOrNull, so callers only ever see a data
    // URL or null.
    return runCatching {
        // Asks Coil for a software bitmap rather than a hardware one, so its pixels sit in
        // ordinary memory where compress can read them.
        val request = ImageRequest.Builder(ctx).data(data).allowHardware(false).build()
        // runCatching is inline, so this return leaves the whole function with null when the
        // result isn't a BitmapDrawable.
        val bitmap = (ctx.imageLoader.execute(request).drawable as? BitmapDrawable)?.bitmap
            ?: return null
        val out = ByteArrayOutputStream()
        // Quality 90 JPEG. The base64 uses NO_WRAP so the data URL has no line breaks in it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}

// Picks sentences from the page text, preferring ones that share words with the question.
private fun extractiveSummary(action: String, text: String, question: String): String? {
    // Splits after each ., ! or ? that is followed by whitespace. For example, "Fees rise in May.
    // Deadline is June 1." gives two sentences.
    val sentences = text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
    // Only the "ask" action filters by the question's words; every other action keeps all
    // sentences. Words are split on non-word characters, so "When's the deadline?" gives [when, s,
    // the, deadline].
    val words = if (action == "ask") question.lowercase().split(Regex("\\W+")).filter { it.isNotBlank() }
    else emptyList()
    // Matching is by substring, so with the question "deadline" only "Deadline is June 1." is
    // kept. Short words such as "the" match almost every sentence.
    val picked = if (words.isEmpty()) sentences
    else sentences.filter { s -> words.any { s.lowercase().contains(it) } }
    // Keeps at most the first five picks as bullet lines. When nothing matches, the blank result
    // becomes null, which the caller treats as "no fallback".
    return picked.take(5).joinToString("\n") { "• $it" }.ifBlank { null }
}

// Maps a chip action to the instruction sent to the AI. The "ask" action and any action not
// listed pass the typed question through unchanged. The "image" action uses the question too,
// or a default description request when the question is blank.
private fun prompt(action: String, question: String, video: Boolean): String {
    val what = if (video) "this video" else "this page"
    return when (action) {
        "summarize" -> "Summarize $what in about 5 clear bullet points."
        "simple" -> "Explain $what simply, as if to a 12-year-old."
        "keypoints" -> "List the key points of $what as bullet points."
        "dates" -> "List every date, deadline or time period mentioned, each with what it refers to. If there are none, say so."
        "prices" -> "List every price mentioned, each with what it is for. If there are none, say so."
        "table" -> "Make a compact table (label | value) of the key facts."
        "terms" -> "Explain the technical or uncommon terms used, one line each."
        "image" -> question.ifBlank { "Describe this image and anything notable in it." }
        else -> question
    }
}

// Runs one AI request and fills answer and answerLabel. Every branch below ends by clearing
// busy, which run set before calling this.
internal fun askPanelAsk(
    scope: CoroutineScope, ctx: Context, state: BrowserUiState, q: MutableState<String>, answerState: MutableState<String>,
    labelState: MutableState<String>, busyState: MutableState<Boolean>, action: String, c: AskContext, fallbackText: String,
) {
    var answer by answerState
    var answerLabel by labelState
    var busy by busyState
    scope.launch {
        val r = AiRouter.ask(
            ctx, prompt(action, q.value, c.kind == AskContext.Kind.VIDEO), c, state.languageCode,
        )
        // A successful reply is shown with the model's name and a caution label.
        if (r is GrokClient.Result.Ok) {
            answer = r.text
            answerLabel = "AI answer by ${r.model} — verify important facts"
            busy = false
            return@launch
        }
        // Any result that is neither Ok nor Err only stops the progress bar.
        if (r !is GrokClient.Result.Err) {
            busy = false
            return@launch
        }
        answer = r.message
        answerLabel = ""
        // No extractive fallback is tried when there is no page text, or for "simple" and
        // "image", whose output a quote from the page can't stand in for. The error message
        // stays visible on its own.
        if (fallbackText.isBlank() || action == "simple" || action == "image") {
            busy = false
            return@launch
        }
        // On an AI error, fall back to sentences quoted from the page.
        val ex = withContext(Dispatchers.Default) { extractiveSummary(action, fallbackText, q.value) }
        if (!ex.isNullOrBlank()) {
            // The quoted sentences are added after the error text, so the user sees both why
            // the AI failed and what replaced it.
            answer = answer + "\n\nQuoted from the page instead (not AI):\n" + ex
            answerLabel = "Extractive summary — sentences copied from the sources, not AI-generated"
        }
        busy = false
    }
}

// AI chat is universal: it opens and answers on any page, video or idle.
// Page tools switch on once an http(s) page is loaded.
internal fun askPanelRun(
    url: String, onPage: Boolean, vm: BrowserViewModel, busyState: MutableState<Boolean>, answerState: MutableState<String>,
    labelState: MutableState<String>, imageUriState: MutableState<String?>, scope: CoroutineScope, ctx: Context,
    state: BrowserUiState, q: MutableState<String>, title: String, backend: Boolean, action: String,
) {
    var busy by busyState
    var answer by answerState
    var answerLabel by labelState
    val imageUri by imageUriState
    fun ask(action: String, c: AskContext, fallbackText: String) =
        askPanelAsk(scope, ctx, state, q, answerState, labelState, busyState, action, c, fallbackText)
    // Clears the last answer before any branch runs, so stale text never shows beside a new
    // request.
    busy = true
    answer = ""
    answerLabel = ""
    val image = imageUri
    // An attached image takes over both the typed question and the Describe chip. It is sent
    // with the image kind and no fallback text, whether or not a page is open.
    if (image != null && (action == "ask" || action == "image")) {
        ask("image", AskContext(kind = AskContext.Kind.IMAGE, url = url, imageDataUri = image), "")
        return
    }
    // Off a page, only a typed question is sent, with an empty AskContext. Any other action
    // just shows the hint.
    if (!onPage) {
        if (action == "ask" && q.value.isNotBlank()) {
            ask("ask", AskContext(), "")
            return
        }
        busy = false
        answer = "Open a webpage or video for page tools — or type any question above and tap Ask."
        return
    }
    // First reads page metadata: title, channel or author, description and a video flag, as a
    // JSON string. The flag is true on a video path of a youtube.com or youtu.be host, when a
    // video element is playing, or when og:type starts with "video". On any script error the
    // result is "{}".
    vm.evalInActiveTab(
        "(function(){try{function q(s){var e=document.querySelector(s);return e?(e.getAttribute('content')||e.innerText||e.textContent||'').trim():'';}var h=location.hostname;var yt=/(^|\\.)youtube\\.com\$|youtu\\.be\$/.test(h);var t=q('h1.ytd-watch-metadata')||q('#title h1')||q('.slim-video-information-title')||q('meta[property=\"og:title\"]')||document.title;var ch=yt?(q('ytd-channel-name#channel-name a')||q('#owner #channel-name a')||q('.slim-owner-channel-name')||q('ytm-slim-owner-renderer .yt-core-attributed-string')||q('span[itemprop=\"author\"] link[itemprop=\"name\"]')||q('link[itemprop=\"name\"]')):(q('meta[name=\"author\"]')||q('meta[property=\"og:site_name\"]'));var d=(yt?(q('#description-inline-expander')||q('ytd-text-inline-expander')||q('.expandable-video-description-body-main')||q('ytm-expandable-video-description-body-renderer')):'')||q('meta[property=\"og:description\"]')||q('meta[name=\"description\"]');var v=document.querySelector('video');var playing=!!(v&&!v.paused&&!v.ended&&v.currentTime>0);var isVid=yt&&/\\/(watch|shorts|live)/.test(location.pathname)||playing||(q('meta[property=\"og:type\"]').indexOf('video')===0);return JSON.stringify({title:t.slice(0,300),channel:(ch||'').slice(0,200),desc:(d||'').slice(0,5000),video:!!isVid});}catch(e){return '{}';}})()",
    ) { meta ->
        vm.evalInActiveTab(PAGE_TEXT_JS, AskPanelRunLambda(meta, scope, action, vm, state, title, url, backend, busyState, answerState, q, labelState, ctx))
    }
}


// ── Ask NorleTia ───────────────────────────────────────────────────────────
@Composable
fun AskPanel(state: BrowserUiState, vm: BrowserViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy drives the progress bar and disables the chips and the send button while a request is
    // in flight.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val answerState = remember { mutableStateOf("") }
    var answer by answerState
    val labelState = remember { mutableStateOf("") }
    var answerLabel by labelState
    val backend = NorletiaBackend.config.configured

    val url = vm.activePageUrl()
    val title = vm.activePageTitle()
    // Page tools are offered only when the tab's URL starts with "http", which covers both http
    // and https.
    val onPage = url.startsWith("http")
    val q = remember { mutableStateOf("") }

    // Image attached from an overflow menu or the picker; imageUri holds the
    // data sent to the AI, imageThumb what the sheet shows.
    val imageUriState = remember { mutableStateOf<String?>(null) }
    var imageUri by imageUriState
    var imageThumb by remember { mutableStateOf<Any?>(null) }

    fun run(action: String) =
        askPanelRun(url, onPage, vm, busyState, answerState, labelState, imageUriState, scope, ctx, state, q, title, backend, action)

    // The thumbnail is set right away from the picked Uri, before the slower data-URL encoding
    // finishes. On failure both are cleared so no half-attached image is left.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            imageThumb = uri
            val data = withContext(Dispatchers.IO) { loadImageDataUrl(ctx, uri) }
            if (data != null) {
                imageUri = data
            } else {
                imageThumb = null
                vm.toast("Could not load that image")
            }
        }
    }

    // Takes an image handed in from elsewhere, such as an overflow menu, and attaches it. Clearing
    // NextGen.askImage first consumes the request, so it is handled only once.
    LaunchedEffect(NextGen.askImage) {
        val data = NextGen.askImage ?: return@LaunchedEffect
        NextGen.askImage = null
        imageThumb = data.imageUrl
        busy = true
        val uri = withContext(Dispatchers.IO) { loadImageDataUrl(ctx, data.imageUrl) }
        busy = false
        // The thumbnail is cleared on failure, so the sheet doesn't offer Describe for an image
        // that can't be sent.
        if (uri == null) { answer = "Could not load that image to send it to the AI."; imageThumb = null }
        else imageUri = uri
    }

    // A preset action, such as a summarize shortcut, is consumed and cleared before it runs, so it
    // fires once.
    LaunchedEffect(NextGen.askPreset) {
        if (NextGen.askPreset.isNotBlank()) {
            val p = NextGen.askPreset; NextGen.askPreset = ""; run(p)
        }
    }

    NgSheet(
        "Ask NorleTia",
        when { imageThumb != null -> "About this image"
            onPage && title.isNotBlank() -> title
            else -> "Ask anything" },
    ) {
        // Without an AI key no reply is possible; say so before the user asks.
        val ready = remember { com.norletia.pro.ai.AiRouter.anyKey(ctx) }
        val readyLabel = remember { com.norletia.pro.ai.AiRouter.describe(ctx) }
        if (!ready) {
            Text("No AI key set — add a Gemini or Grok key in Settings → AI Assistant.",
                color = Color(0xFFC62828), fontSize = 11.sp)
        } else {
            Text(readyLabel +
                if (onPage) ", using this page as context. Questions about anything else are answered generally."
                else ".",
                color = PanelMuted, fontSize = 11.sp)
        }

        // Describe stays disabled until the data URL exists, because imageThumb is set before
        // encoding finishes.
        if (imageThumb != null) {
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = imageThumb, contentDescription = null,
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(8.dp))
                NgChip("Describe", enabled = !busy && imageUri != null) { run("image") }
                // Detaches the image, so later questions go back to page or general context.
                TextButton(onClick = { imageUri = null; imageThumb = null }) { Text("✕") }
            }
        }
        // Scrollable so the chips never overflow the sheet.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These chips all need page text, so they appear only on an http(s) page.
            if (onPage) {
                // Page actions are AI first; on an AI error most of them fall
                // back to an extractive summary of the page.
                listOf(
                    "summarize" to "Summarize", "simple" to "Explain simply",
                    "keypoints" to "Key points",
                    "compare" to "Compare",
                    "dates" to "Find dates", "prices" to "Find prices",
                    "table" to "Make table", "translate" to "Translate",
                    "terms" to "Explain terms",
                ).forEach { (a, l) -> NgChip(l, enabled = !busy) { run(a) } }
            }
            // Always offered, on or off a page.
            NgChip("🖼 Image…", enabled = !busy) {
                // Opens the system content picker filtered to images; the result arrives in
                // pickImage above.
                pickImage.launch("image/*")
            }
        }

        // The question lives in q rather than a local, because prompt and extractiveSummary read
        // q.value when the request runs.
        OutlinedTextField(
            value = q.value,
            onValueChange = { q.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(when { imageThumb != null -> "Ask about this image…"
                    onPage -> "Ask about this…"
                    else -> "Ask anything…" })
            },
            trailingIcon = {
                val enabled = q.value.isNotBlank() && !busy
                IconButton(enabled = enabled, onClick = { run("ask") }) {
                    Icon(Icons.Rounded.SendAndArchive, null)
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onAny = {
                if (q.value.isNotBlank() && !busy) {
                    run("ask")
                }
            }),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))

        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (answerLabel.isNotBlank())
            Text(answerLabel, color = PanelMuted, fontSize = 11.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
        if (answer.isNotBlank()) {
            SelectionContainer {
                Text(answer, color = PanelMuted, fontSize = 13.sp)
            }
            // Copies the whole answer.
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = {
                    copyText(ctx, answer)
                    vm.toast("Copied")
                }) {
                    Text("Copy all")
                }
            }
        }
    }
}

// ── Translate selection ──────────────────────────────────────────────────
@Composable
fun TranslateSelectionPanel(state: BrowserUiState, vm: BrowserViewModel) {
    val ctx = LocalContext.current
    val selection = remember { mutableStateOf<String?>(null) }
    val translated = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The target language defaults to "en" when no translation language is set.
    val target = state.translateLangCode.ifBlank { "en" }

    // Reads the selection once when the panel opens. A null selection means "still loading"; an
    // empty one means nothing was selected.
    LaunchedEffect(Unit) {
        vm.evalInActiveTab(SELECTION_JS) { selection.value = it }
    }
    // Keyed on the selection, so translation starts as soon as the script result arrives. Null or
    // blank selections do nothing.
    LaunchedEffect(selection.value) {
        val text = selection.value ?: return@LaunchedEffect
        if (text.isBlank()) return@LaunchedEffect
        translated.value = withContext(Dispatchers.IO) {
            runCatching {
                // Calls a public translate endpoint with automatic source-language detection. The
                // selection is URL-encoded as UTF-8 so spaces and symbols survive the query
                // string.
                val body = URL(
                    "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&dt=t&tl=$target&q=" +
                        java.net.URLEncoder.encode(text, "UTF-8"),
                ).readText()
                // The first element of the response is an array of segments, and each segment's
                // first item is a piece of translated text. For example, [[["Hola ","Hello
                // "],["mundo","world"]]] joins to "Hola mundo".
                val arr = JSONArray(body).getJSONArray(0)
                buildString { for (i in 0 until arr.length()) append(arr.getJSONArray(i).getString(0)) }
            }.getOrElse { e -> error.value = e.message; null }
        }
        // An exception with no message leaves error null, so a generic message is set here.
        // Without it the sheet would show its progress bar forever.
        if (translated.value == null && error.value == null) {
            error.value = "Translation service unavailable — try again."
        }
    }

    NgSheet(
        "Translate selection",
        "Into: " + java.util.Locale.forLanguageTag(target).displayLanguage,
    ) {
        val sel = selection.value
        when {
            sel == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            sel.isBlank() -> Text(
                "Select some text on the page first (long-press a word and drag the handles), then open Translate selection again.",
                color = PanelMuted, fontSize = 13.sp,
            )
            else -> {
                Text(sel, color = PanelMuted, fontSize = 13.sp,
                    maxLines = 6, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                // Priority is the translation, then the error with Retry, then a progress bar
                // while the request is still running.
                translated.value?.let {
                    // Selectable, for quoting the translation elsewhere.
                    SelectionContainer {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                } ?: if (error.value != null) {
                    Text(error.value!!, color = Color(0xFFC62828))
                    TextButton(onClick = {
                        error.value = null; selection.value = null
                        vm.evalInActiveTab(SELECTION_JS) { selection.value = it }
                    }) {
                        Text("Retry")
                    }
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }

                Row(verticalAlignment = Alignment.Top) {
                    translated.value?.let { out ->
                        TextButton(onClick = {
                            copyText(ctx, out)
                            vm.toast("Copied")
                        }) { Text("Copy") }
                    }
                    TextButton(onClick = {
                        vm.toggleNativeSheet(null)
                    }) { Text("Close") }
                }
            }
        }
    }
}

// ── Mini Apps ────────────────────────────────────────────────────────────
@Composable
fun MiniAppsPanel(state: BrowserUiState, vm: BrowserViewModel) {
    val ctx = LocalContext.current
    // Collected as state, so adding or removing a Mini App recomposes the list.
    val apps by com.norletia.pro.miniapps.MiniApps.items.collectAsState()
    val url = vm.activePageUrl()
    val title = vm.activePageTitle()
    // The theme accent is passed as an ARGB int for the shortcut created below.
    val accent = Glass.accent.toArgb()

    NgSheet("Mini Apps", "Your favourite sites as app-like shortcuts") {
        if (url.startsWith("http")) {
            Button(
                onClick = MiniAppsPanelAddLambda(ctx, title, url, accent, vm),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("+ Turn this page into a Mini App") }
        } else {
            Text("Open a website, then come back here to turn it into a Mini App.",
                color = PanelMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        if (apps.isEmpty()) {
            Text("No Mini Apps yet.", color = PanelMuted)
        }
        LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
            items(apps) { app ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A colour tile is drawn in place of a site icon, with a hue taken from the
                    // title's hash. Kotlin's % keeps the sign, so a hash of -725 gives -5, which
                    // is shifted to 355.
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(11.dp))
                            .background(Color.hsv((app.title.hashCode() % 360).toFloat().let { if (it < 0) it + 360 else it }, 0.5f, 0.8f)),
                        contentAlignment = Alignment.Center,
                    ) { Text(app.title.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(app.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                        Text(app.url, color = PanelMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Opening an app also closes the overflow menu and this sheet, so the page is
                    // visible at once.
                    IconButton(onClick = { vm.navigateTo(app.url); vm.toggleOverflowMenu(false); vm.toggleNativeSheet(null) }) {
                        Icon(Icons.Rounded.OpenInNew, null)
                    }
                    IconButton(onClick = { com.norletia.pro.miniapps.MiniApps.remove(ctx, app.id); vm.toast("Removed") }) {
                        Icon(Icons.Rounded.Delete, null, tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

// ── Tracked prices ───────────────────────────────────────────────────────
@Composable
fun TrackedPricesPanel(vm: BrowserViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so items added, removed or re-checked show up without reopening the
    // sheet.
    val items by com.norletia.pro.shop.PriceTracker.items.collectAsState()
    var checking by remember { mutableStateOf(false) }

    // Price alerts need the notification permission; ask for it once
    // something is tracked.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Runs once when the sheet opens. It asks only on API 33 and above, where POST_NOTIFICATIONS
    // is a runtime permission, only while it isn't granted, and only when something is already
    // tracked.
    LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED &&
            items.isNotEmpty()
        ) runCatching { notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
    }

    NgSheet(
        "Tracked prices",
        "Checked periodically on this phone (about every 6 hours when online; Android may delay checks). Not continuous monitoring.",
    ) {
        val url = vm.activePageUrl()
        if (url.startsWith("http")) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // addFromPage returns a Result; a failure's message is shown, with a
                        // generic text when it has none.
                        val added = runCatching { TrackPriceLauncher(scope, ctx, vm, url, notifPermission).invoke() }
                        if (added.isFailure) {
                            vm.toast(added.exceptionOrNull()?.message ?: "Could not start tracking")
                        } else {
                            vm.toast("Tracking this product")
                            // Starting to track something is the other moment the permission is
                            // asked for, under the same API level and grant checks as at open.
                            if (Build.VERSION.SDK_INT >= 33 &&
                                ContextCompat.checkSelfPermission(ctx,
                                    android.Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED
                            ) runCatching { notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Track the product on this page") }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${items.size} tracked", modifier = Modifier.weight(1f), color = PanelMuted, fontSize = 12.sp)
            // checking disables the button for the whole checkAll call, so checks can't overlap
            // from this sheet.
            TextButton(
                enabled = !checking && items.isNotEmpty(),
                onClick = {
                    checking = true
                    scope.launch {
                        val r = withContext(Dispatchers.IO) { com.norletia.pro.shop.PriceTracker.checkAll(ctx) }
                        checking = false
                        // Summarises the check with the checked, changed and drops counts from the
                        // result.
                        vm.toast("Checked ${items.size} — ${r.size} changed, ${r.count { it.previous != null && it.price != null && it.price < it.previous }} price drop(s)")
                    }
                },
            ) { Text(if (checking) "Checking…" else "Check now") }
        }

        LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
            items(items) { item ->
                val drop = item.price != null && item.previous != null && item.price!! < item.previous!!
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // Untitled items fall back to their URL.
                    Text(item.title.ifEmpty { item.url }, color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row {
                        Text("Now: ${item.price ?: "—"}   Started: ${item.previous ?: "—"}",
                            color = if (drop) Color(0xFF4ADE80) else PanelMuted, fontSize = 12.sp,
                            modifier = Modifier.weight(1f))
                        TextButton(onClick = { vm.navigateTo(item.url); vm.toggleNativeSheet(null) }) { Text("Open") }
                        TextButton(onClick = { com.norletia.pro.shop.PriceTracker.untrack(ctx, item.id); vm.toast("Removed") }) { Text("Remove") }
                    }
                }
            }
        }
    }
}

// ── Quick actions editor ─────────────────────────────────────────────────
@Composable
fun QuickActionsEditor() {
    // order is the full list of actions in display order, built from the saved ordering; hidden
    // holds the ids of actions switched off.
    var order by remember { mutableStateOf(QuickAction.ordered(NextGen.quickOrder)) }
    var hidden by remember { mutableStateOf(NextGen.quickHidden) }

    // Each change is saved at once, so there is no separate confirm step.
    fun save() = NextGen.updateQuick(order, hidden)
    // Moves one action by delta places; a move past either end does nothing. For [A, B, C],
    // move(C, -1) removes C from index 2 and inserts it at index 1, giving [A, C, B].
    fun move(action: QuickAction, delta: Int) {
        val idx = order.indexOf(action); if (idx < 0) return
        val t = idx + delta; if (t !in order.indices) return
        val c = order.toMutableList(); c.add(t, c.removeAt(idx))
        order = c
        save()
    }
    // Toggling an id that is already hidden shows the action again; any other id is added to the
    // hidden set.
    fun toggleVisible(id: String) {
        hidden = if (id in hidden) hidden - id else hidden + id
        save()
    }

    NgSheet("Customize quick actions", "Reorder with the arrows; switch off to hide") {
        LazyColumn(Modifier.heightIn(max = 460.dp)) {
            items(order) { def ->
                val shown = def.name !in hidden
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(HomeIcons.quickIcon(def), null, tint = PanelMuted, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(def.label, modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = { move(def, -1) }) {
                        Icon(Icons.Rounded.ArrowUpward, null)
                    }
                    IconButton(onClick = { move(def, 1) }) {
                        Icon(Icons.Rounded.ArrowDownward, null)
                    }
                    Switch(checked = shown, onCheckedChange = { toggleVisible(def.name) })
                }
            }
        }
        // Restores the default ordering and shows every action, then saves.
        TextButton(onClick = {
            order = QuickAction.ordered(emptyList())
            hidden = emptySet()
            save()
        }) { Text("Reset to defaults") }
    }
}
