/*
 * Shows a resizable bottom sheet where the user chats with the app's AI engine, optionally
 * grounded in the page open in the active tab. A question goes through send, which on the first
 * page question runs a script in the tab to build a page digest and then hands off to sendNow.
 * sendNow builds the request from the message history and that digest, asks AiRouter, appends the
 * reply or an error, and saves the chat through AnswerChats under a per-page key. The busy flag is
 * set in send and cleared only at the end of sendNow, which keeps a second question from starting
 * while one is pending. Sheet height comes from frac, full and dragging together, and Bubble draws
 * each message.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ai.AiRouter
import com.norletia.pro.ai.AnswerChats
import com.norletia.pro.ai.AnswerMsg
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.activePageTitle
import com.norletia.pro.browser.activePageUrl
import com.norletia.pro.browser.evalInActiveTab
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaLogo
import com.norletia.pro.ui.theme.Gloss
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Text colours shared by the panel header, captions, input and Bubble; Muted is used for secondary
 * lines.
 */
private val Ink = Color(0xFF0A1F3D)
private val Muted = Color(0xFF4F5D6E)

/** Sends [q] with the chat history and the page digest, then appends the reply. */
internal fun sendNow(
    scope: CoroutineScope, messages: SnapshotStateList<AnswerMsg>, ctx: Context, state: BrowserUiState,
    digestState: State<String?>, pageKey: String, incognito: Boolean, busyState: MutableState<Boolean>, q: String,
) {
    val digest by digestState
    var busy by busyState
    fun persist() = AnswerChats.put(ctx, pageKey, messages.toList(), !incognito)
    // buildRequest runs before the new question is added, so the history it returns ends at
    // the previous turn. The question is stored with the prompt text that
    // GrokClient.userPrompt built and is saved right away, so it is kept even if the call then
    // fails.
    scope.launch {
        val (askContext, history) = AnswerChats.buildRequest(messages.toList(), q, digest)
        val sent = GrokClient.userPrompt(q, askContext)
        messages.add(AnswerMsg(true, q, apiText = sent))
        persist()
        // Suspends inside the coroutine until the engine answers, passing the UI language code
        // and the history built above.
        val res = AiRouter.ask(
            ctx,
            q,
            askContext,
            state.languageCode,
            history,
        )
        when (res) {
            is GrokClient.Result.Ok -> {
                // Every "**" is removed from the reply because Bubble shows plain text; the
                // model name is kept for the attribution line under the bubble.
                messages.add(
                    AnswerMsg(
                        user = false,
                        text = res.text.replace("**", ""),
                        model = res.model,
                    ),
                )
            }

            is GrokClient.Result.Err -> {
                // The failed question is marked as an error too, so it is not counted as asked.
                val last = messages.lastIndex
                // Only a trailing user message is marked. For example [q1, a1, q2] becomes
                // [q1, a1, q2(error)], and the error reply is then appended after it.
                if (last >= 0 && messages[last].user) {
                    messages[last] = messages[last].copy(error = true)
                }
                messages.add(AnswerMsg(false, res.message, error = true))
            }
        }
        // This runs after both branches. The second persist saves the reply or the error pair
        // that was just appended.
        busy = false
        persist()
    }
}

// Surrounding whitespace is trimmed. Empty questions and questions sent while busy are
// dropped. Input is cleared and busy is set before any page capture starts, so a double tap
// during capture sends nothing extra.
internal fun send(
    isPage: Boolean, messages: SnapshotStateList<AnswerMsg>, vm: BrowserViewModel, busyState: MutableState<Boolean>,
    inputState: MutableState<String>, digestState: MutableState<String?>, scope: CoroutineScope, pageTitle: String,
    pageUrl: String, isVideoState: MutableState<Boolean>, ctx: Context, state: BrowserUiState, pageKey: String,
    incognito: Boolean, text: String,
) {
    var busy by busyState
    var input by inputState
    var digest by digestState
    var isVideo by isVideoState
    fun sendNow(q: String) = sendNow(scope, messages, ctx, state, digestState, pageKey, incognito, busyState, q)
    val q = text.trim()
    if (q.isEmpty() || busy) return
    input = ""
    busy = true
    // Off-page chats skip grounding, so their digest stays null.
    if (isPage) {
        // Once the chat holds a non-error message the page is already grounded.
        if (messages.any { !it.error }) {
            // After a chat is reloaded from storage, the digest here is null, so buildRequest
            // receives none and the page is not captured again.
            sendNow(q)
            return
        }
        // When a digest exists but every message is an error (a first attempt that failed),
        // the code falls through to sendNow and reuses that digest without running the script
        // again.
        if (digest == null) {
            // First page question: capture the page in the active tab, then ask.
            vm.evalInActiveTab("(function(){try{\nvar L=function(s,n){s=(s||'').replace(/\\s+/g,' ').trim();return s.length>n?s.slice(0,n)+'\u2026':s;};\nvar vis=function(e){try{var r=e.getBoundingClientRect();var cs=getComputedStyle(e);return cs.display!=='none'&&cs.visibility!=='hidden'&&(r.width>0||r.height>0);}catch(x){return true;}};\nvar q=function(s){var e=document.querySelector(s);return e?(e.getAttribute('content')||e.innerText||e.textContent||'').trim():'';};\nvar abs=function(u){try{return new URL(u,location.href).href;}catch(x){return u||'';}};\nvar o={url:location.href,title:document.title||'',lang:document.documentElement.lang||''};\no.description=q('meta[name=\"description\"]')||q('meta[property=\"og:description\"]');\no.siteName=q('meta[property=\"og:site_name\"]');o.author=q('meta[name=\"author\"]');\no.published=q('meta[property=\"article:published_time\"]')||q('time[datetime]');\nvar hs=[];document.querySelectorAll('h1,h2,h3,h4').forEach(function(h){if(hs.length<80&&vis(h)){var t=L(h.innerText,160);if(t)hs.push(h.tagName.toLowerCase()+': '+t);}});o.headings=hs;\nvar main=document.querySelector('article')||document.querySelector('main')||document.querySelector('[role=main]')||document.body;\no.text=((main&&main.innerText)||'').replace(/[ \\t\\u00A0]+/g,' ').replace(/\\n{3,}/g,'\\n\\n').trim().slice(0,26000);\nif(main!==document.body&&document.body&&o.text.length<800){o.text=((document.body.innerText)||'').replace(/[ \\t\\u00A0]+/g,' ').replace(/\\n{3,}/g,'\\n\\n').trim().slice(0,26000);}\nvar ls=[],seen={};document.querySelectorAll('a[href]').forEach(function(a){if(ls.length>=120)return;var h=a.getAttribute('href')||'';if(/^(javascript:|#)/i.test(h))return;var t=L(a.innerText||a.getAttribute('aria-label')||a.title||'',90);if(!t)return;var u=abs(h);var k=t+'|'+u;if(seen[k])return;seen[k]=1;ls.push(t+' -> '+u.slice(0,200));});o.links=ls;\nvar im=[];document.querySelectorAll('img').forEach(function(i){if(im.length>=50)return;var w=i.naturalWidth||i.width;if(w&&w<48)return;var a=L(i.alt||i.title||i.getAttribute('aria-label')||'',140);var c='';var f=i.closest('figure');if(f){var fc=f.querySelector('figcaption');if(fc)c=L(fc.innerText,160);}im.push((a||'(no alt)')+(c?' \u2014 caption: '+c:'')+' ['+abs(i.currentSrc||i.src).slice(0,160)+']');});o.images=im;\nvar fs=[];document.querySelectorAll('form').forEach(function(f,fi){if(fs.length>=10)return;var fl=[];f.querySelectorAll('input,select,textarea,button').forEach(function(e){if(fl.length>=30)return;var ty=(e.type||e.tagName).toLowerCase();if(ty==='hidden')return;var lb='';if(e.id){var l=document.querySelector('label[for=\"'+e.id+'\"]');if(l)lb=l.innerText;}if(!lb){var pl=e.closest('label');if(pl)lb=pl.innerText;}lb=L(lb||e.getAttribute('aria-label')||e.placeholder||e.name||e.value||e.innerText||'',80);var x=e.tagName.toLowerCase()==='select'?' options: '+Array.prototype.slice.call(e.options,0,12).map(function(op){return L(op.text,30);}).join(', '):'';fl.push(ty+(lb?' \"'+lb+'\"':'')+(e.required?' (required)':'')+x);});fs.push({name:L(f.getAttribute('aria-label')||f.getAttribute('name')||f.getAttribute('id')||('form '+(fi+1)),60),action:abs(f.getAttribute('action')||'').slice(0,160),method:(f.getAttribute('method')||'get').toUpperCase(),fields:fl});});o.forms=fs;\nvar ts=[];document.querySelectorAll('table').forEach(function(t){if(ts.length>=8)return;var rows=[];t.querySelectorAll('tr').forEach(function(r){if(rows.length>=25)return;var cells=[];r.querySelectorAll('th,td').forEach(function(c){if(cells.length<10)cells.push(L(c.innerText,60));});if(cells.join('').trim())rows.push(cells.join(' | '));});if(rows.length){var cap=t.querySelector('caption');ts.push({caption:cap?L(cap.innerText,120):'',rows:rows});}});o.tables=ts;\nvar lists=[];document.querySelectorAll('ul,ol').forEach(function(u){if(lists.length>=6||u.closest('nav,header,footer'))return;var it=[];u.querySelectorAll(':scope>li').forEach(function(li){if(it.length<15)it.push(L(li.innerText,120));});if(it.length>=3)lists.push(it);});o.lists=lists;\nvar h=location.hostname,yt=/(^|\\.)youtube\\.com$|youtu\\.be$/.test(h);var md=[];\ndocument.querySelectorAll('video,audio').forEach(function(v){if(md.length>=6)return;md.push({kind:v.tagName.toLowerCase(),src:abs(v.currentSrc||v.src||'').slice(0,160),duration:isFinite(v.duration)?Math.round(v.duration):0,time:Math.round(v.currentTime||0),playing:!v.paused&&!v.ended,title:L(v.getAttribute('title')||v.getAttribute('aria-label')||'',120)});});\no.media=md;\no.video={title:L(q('h1.ytd-watch-metadata')||q('#title h1')||q('.slim-video-information-title')||(yt?q('meta[property=\"og:title\"]'):'')||q('meta[property=\"og:video:title\"]'),300),\nchannel:L(yt?(q('ytd-channel-name#channel-name a')||q('#owner #channel-name a')||q('.slim-owner-channel-name')||q('ytm-slim-owner-renderer .yt-core-attributed-string')||q('link[itemprop=\"name\"]')):'',160),\ndescription:((yt?(q('#description-inline-expander')||q('ytd-text-inline-expander')||q('.expandable-video-description-body-main')||q('ytm-expandable-video-description-body-renderer')):'')||(md.length?q('meta[property=\"og:description\"]'):'')).slice(0,5000),\nisVideo:!!(yt&&/\\/(watch|shorts|live)/.test(location.pathname)||q('meta[property=\"og:type\"]').indexOf('video')===0||md.some(function(m){return m.kind==='video'&&m.duration>0;}))};\nvar sel=String(window.getSelection()||'');if(sel)o.selection=sel.slice(0,3000);\nreturn JSON.stringify(o);}catch(e){return JSON.stringify({error:String(e),url:location.href,title:document.title,text:((document.body&&document.body.innerText)||'').slice(0,26000)});}})()") { raw ->
                scope.launch {
                    // A null or non-JSON result gives null here, because JSONObject rejects it
                    // and runCatching swallows the exception. The digest then uses the raw
                    // text, or nothing, after the title and url lines.
                    val json = runCatching { JSONObject(raw ?: "") }.getOrNull()
                    // isVideo is true only when a "video" object exists and its "isVideo" is
                    // true; a missing object or key gives false.
                    isVideo = json?.optJSONObject("video")?.optBoolean("isVideo") == true
                    // For example, a page titled T at U gives "title: T\nurl: U\n\n{...}",
                    // with the parsed object serialised again by toString.
                    digest = "title: $pageTitle\nurl: $pageUrl\n\n" + (json?.toString() ?: raw.orEmpty())
                    // busy is still true from send, so the whole capture and ask sequence
                    // counts as one pending request.
                    sendNow(q)
                }
            }
            // This return stops the sendNow call below, which would otherwise send the
            // question at once without the digest.
            return
        }
    }
    sendNow(q)
}

/**
 * NorleTia Answer sheet: a chat with the app-level AI engine ([AiRouter]), grounded in the
 * active page when it is a web page.
 */
@Composable
fun NorleTiaAnswerPanel(state: BrowserUiState, vm: BrowserViewModel) {
    // activeTab is null when no tab has the active id, and incognito is then false.
    val activeTab = state.tabs.find { it.id == state.activeTabId }
    val incognito = activeTab != null && activeTab.isIncognito
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = ActiveTrendingTheme.palette
    val pageUrl = vm.activePageUrl()
    val pageTitle = vm.activePageTitle()
    // The "http" prefix matches both http and https URLs; any other scheme falls back to the
    // general chat and is never captured.
    val isPage = pageUrl.startsWith("http")
    // One conversation per page, or one "general" chat off-page. Incognito chats get
    // their own key and are not saved.
    val pageKey = (if (incognito) "incog:" else "") + if (isPage) AnswerChats.pageKey(pageUrl) else "general"

    // messages, digest and isVideo are keyed on pageKey, so switching page rebuilds them: the
    // saved conversation is reloaded and the digest starts again as null. busy, input and the
    // sheet size are not keyed and carry across a page switch.
    val messages = remember(pageKey) { mutableStateListOf<AnswerMsg>().also { it.addAll(AnswerChats.get(ctx, pageKey)) } }
    // Page digest captured with the first page question and sent along with every turn.
    val digestState = remember(pageKey) { mutableStateOf<String?>(null) }
    var digest by digestState
    // Whether the captured page is a video page.
    val isVideoState = remember(pageKey) { mutableStateOf(false) }
    var isVideo by isVideoState
    // busy is set in send before any asynchronous work and cleared at the end of sendNow's
    // coroutine. While it is true, send returns early, the send button and the remove button are
    // disabled, and a "Thinking…" row is shown.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    // When true, the removal confirmation dialog is composed on top of the sheet.
    var confirmRemove by remember { mutableStateOf(false) }
    // Sheet height as a fraction of the available height; S / M / L set it to 0.34 / 0.58 / 0.94.
    var frac by remember { mutableStateOf(0.58f) }
    // full overrides the height with 1f without touching frac, so leaving full screen returns to
    // the earlier S/M/L or dragged height.
    var full by remember { mutableStateOf(false) }
    // True while the handle is dragged: the sheet then follows the finger without animation.
    var dragging by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Saves a snapshot of the current list under pageKey; the last argument is false for incognito
    // chats.
    fun persist() {
        AnswerChats.put(ctx, pageKey, messages.toList(), !incognito)
    }

    fun send(text: String) =
        send(isPage, messages, vm, busyState, inputState, digestState, scope, pageTitle, pageUrl, isVideoState, ctx, state, pageKey, incognito, text)

    // "Remove this page chat" is confirmed first.
    if (confirmRemove) {
        // Confirming clears both the messages and the digest, and saves the empty list. The next
        // page question then finds no non-error message and a null digest, so the page is captured
        // again.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    messages.clear()
                    digest = null
                    persist()
                    confirmRemove = false
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            title = { Text("Remove this page chat?") },
            text = { Text("This page's conversation memory is cleared from the device (encrypted). It can't be undone; the page itself isn't affected.") },
        )
    }

    // Keyed on size and busy, so it reruns on every append and whenever the busy row appears or
    // goes. The index counts the busy row and not the chips row, which exists only when the list
    // is empty. With 3 messages, busy gives index 3 (the busy row) and idle gives index 2 (the
    // last message).
    LaunchedEffect(messages.size, busy) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size + (if (busy) 1 else 0) - 1)
        }
    }
    // Back first leaves full screen; only a second press closes the panel.
    BackHandler { if (full) full = false else NextGen.close() }

    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The available height in pixels, used to turn drag distances into height fractions.
        val maxPx = with(LocalDensity.current) { maxHeight.toPx() }
        val target = if (full) 1f else frac
        // Height changes animate; while the handle is held the sheet follows the finger directly.
        val animatedFrac by animateFloatAsState(targetValue = target, label = "answerH")
        // While dragging, target (which is frac) is used as is, so the sheet tracks the finger
        // instead of lagging behind the animation.
        val frac2 = if (dragging) target else animatedFrac
        val shape = if (full) RoundedCornerShape(0.dp) else RoundedCornerShape(26.dp, 26.dp, 0.dp, 0.dp)

        // The sheet's height is maxHeight times the fraction. Status bar padding applies only in
        // full screen, the one case where the sheet reaches the top edge.
        Column(
            Modifier
                .fillMaxWidth().height(maxHeight * frac2)
                .shadow(18.dp, shape)
                .clip(shape)
                .background(Brush.verticalGradient(
                    listOf(Color(0xFFF9FBFF), Color(0xFFEFF4FB)),
                ))
                .border(1.dp, Color.White.copy(alpha = 0.9f), shape)
                .then(if (full) Modifier.statusBarsPadding() else Modifier)
                .imePadding(),
        ) {
            // Drag handle: dragging it resizes the sheet.
            Box(
                Modifier
                    .fillMaxWidth().height(22.dp)
                    .pointerInput(full) {
                        // An upward drag gives a negative dy, which raises frac. For example,
                        // -200px on a 2000px area adds 0.1. The result is clamped to 0.34..1, and
                        // drags are ignored while full. pointerInput is keyed on full, so the
                        // handler restarts when full toggles.
                        detectVerticalDragGestures(
                            onDragStart = { dragging = true },
                            onDragEnd = { dragging = false },
                            onDragCancel = { dragging = false },
                        ) { _, dy ->
                            if (!full) frac = (frac - dy / maxPx).coerceIn(0.34f, 1f)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The visible grip bar, centred in the 22dp touch strip.
                Box(Modifier.size(44.dp, 5.dp).clip(CircleShape).background(Color(0xFF9AA8BA)))
            }
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Fixed "NorleTia" logo, clipped to a rounded square at the start of the header.
                NorletiaLogo(
                    "NorleTia", Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("NorleTia Answer", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The subtitle shows the page title, or the URL when the title is blank, or
                    // "Ask anything" off-page.
                    Text(
                        if (isPage) (pageTitle.ifBlank { pageUrl }) else "Ask anything",
                        color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // S / M / L: fixed sheet heights; the handle still drags in between.
                listOf("S" to 0.34f, "M" to 0.58f, "L" to 0.94f).forEach { (label, stop) ->
                    val selected = !full && kotlin.math.abs(frac - stop) < 0.01f
                    // A chip is highlighted only when not in full screen and frac is within 0.01
                    // of its stop, so after a free drag usually none is highlighted.
                    Box(
                        Modifier
                            .padding(horizontal = 1.dp)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(if (selected) Gloss.readableUnderWhite(palette.primary, 4.5) else Color(0xFFE2E8F0))
                            .clickable {
                                // Leaving full screen and setting frac together animates straight
                                // to the chosen stop.
                                full = false
                                frac = stop
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(label, color = if (selected) Color.White else Ink, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
                // Toggles full screen; the icon and its description follow the current state.
                IconButton(onClick = { full = !full }) { Icon(if (full) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, contentDescription = if (full) "Restore" else "Full screen") }
                // Closes the panel directly, even from full screen, unlike Back.
                IconButton(onClick = { NextGen.close() }) { Icon(Icons.Filled.Close, contentDescription = "Close") }
            }

            // Engine line: the app-level AI engine this chat uses, and whether the chat is saved.
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The engine description comes from AiRouter; the incognito suffix tells the user
                // the chat is not saved.
                Text(
                    AiRouter.describe(ctx) + if (incognito) " · incognito: not saved" else "",
                    color = Muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // Opens the Settings app, where the engine is chosen.
                TextButton(onClick = { NextGen.openApp(AppId.SETTINGS) }, contentPadding = PaddingValues(horizontal = 6.dp)) { Text("Settings", fontSize = 11.sp) }
            }

            HorizontalDivider(color = Color(0x22000000))

            // weight(1f) gives the list whatever height is left, so the header, memory bar and
            // input stay visible at every sheet size.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Starter suggestions; each one is sent like a typed question.
                if (messages.isEmpty()) item(key = "chips") {
                    // Page chats get page-oriented starters; the general chat gets general ones.
                    val chips = if (isPage) listOf("Summarize this page", "Key takeaways") else listOf("What can you do?", "Explain quantum computing")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        chips.forEach { chip ->
                            Box(
                                Modifier.clip(RoundedCornerShape(99.dp)).background(Color.White)
                                    .border(1.dp, Color(0x22000000), RoundedCornerShape(99.dp))
                                    .clickable { send(chip) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) { Text(chip, color = Ink, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                }
                // Messages are drawn in stored order, user and AI turns alike, through Bubble.
                items(messages) { msg ->
                    Bubble(msg)
                }
                // The busy row is the last item, which the auto-scroll index points at while a
                // request is pending.
                if (busy) item(key = "busy") {
                    Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Thinking…", color = Muted, fontSize = 12.sp)
                    }
                }
            }

            // Chat-memory bar: shown once this chat has messages, with a question count and a
            // way to remove the chat.
            if (messages.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Error-marked questions are left out of the count. For example, [q1, a1,
                    // q2(error), err] counts 1.
                    val questionCount = messages.count { it.user && !it.error }
                    Text(
                        if (isPage) "Chat for this page · $questionCount question(s)" else "General chat",
                        color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while busy, so the chat cannot be cleared while a pending request
                    // is still going to append to it.
                    TextButton(
                        onClick = { confirmRemove = true }, enabled = !busy,
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) { Text("Remove this page chat", fontSize = 11.sp) }
                }
            }

            // Input: free text and send.
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp).navigationBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                // The keyboard's Send action calls send with the raw input, which send then trims
                // and checks.
                OutlinedTextField(
                    value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text(if (messages.isEmpty()) "Ask about this page…" else "Ask a follow-up…", color = Muted) }, shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Ink, unfocusedTextColor = Ink,
                        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), keyboardActions = KeyboardActions(onSend = { send(input) }),
                    maxLines = 4,
                )
                Spacer(Modifier.width(6.dp))
                // The button is enabled only when idle and the input is not blank; send checks
                // both again, because the keyboard action bypasses this guard.
                Box(
                    Modifier.size(46.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(palette.bright, palette.deep)))
                        .clickable(enabled = !busy && input.isNotBlank()) { send(input) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color.White) }
            }
        }
    }
}

/**
 * Draws one message. Colours are picked with user taking precedence over error, so a failed
 * question keeps the user colours and only AI-side errors get the red scheme.
 */
@Composable
private fun Bubble(m: AnswerMsg) {
    val ctx = LocalContext.current
    val palette = ActiveTrendingTheme.palette
    val bg = when {
        m.user -> Gloss.readableUnderWhite(palette.primary, 4.5)
        m.error -> Color(0xFFFFEDEA)
        else -> Color.White
    }
    val fg = when {
        m.user -> Color.White
        m.error -> Color(0xFF8A1C10)
        else -> Ink
    }
    // User bubbles are aligned to the end and AI bubbles to the start.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.user) Alignment.End else Alignment.Start) {
        // The width is capped at 520dp and at 86% (user) or 96% (AI) of the row. wrapContentWidth
        // then lets short text shrink the bubble. The small 4dp corner sits on the sender's bottom
        // side.
        Box(
            Modifier
                .widthIn(max = 520.dp).fillMaxWidth(if (m.user) 0.86f else 0.96f)
                .wrapContentWidth(if (m.user) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(18.dp, 18.dp, if (m.user) 4.dp else 18.dp, if (m.user) 18.dp else 4.dp)).background(bg)
                .border(1.dp, Color(0x14000000), RoundedCornerShape(18.dp, 18.dp, if (m.user) 4.dp else 18.dp, if (m.user) 18.dp else 4.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Lets the user select and copy part of a message.
            SelectionContainer {
                Text(m.text, color = fg, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        // The attribution row appears only under successful AI replies, not under questions or
        // errors.
        if (!m.user && !m.error) {
            // Attribution: which model answered, copy, and a verification nudge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AI answer by ${m.model} \u2014 verify important facts", color = Muted, fontSize = 10.sp)
                // Copies the whole message text through copyText, using the current context.
                IconButton(onClick = { copyText(ctx, m.text) }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.ContentCopy, "Copy", tint = Muted, modifier = Modifier.size(15.dp))
                }
            }
        }
    }
}
