/*
 * Shows a search popup in a dialog over the browser and keeps the typed query in saveable state.
 * Two coroutine effects read that query: one builds local suggestions from browsing history, and
 * the other fetches remote suggestions after a short debounce. Voice input writes partial and
 * final transcripts into the same query. The state holders, not their values, are passed to
 * FloatingSearchBoxContent so it can read and write them. Submitting trims and clears the query
 * before handing it to the view model, and dismissing closes the popup through
 * openFloatingSearch(false).
 */
package com.norletia.pro.ui.components

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.search.Suggest
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.voice.SpeechToText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.norletia.pro.browser.submitFloatingSearch
import com.norletia.pro.browser.openFloatingSearch

/**
 * Caixa de pesquisa flutuante exibida num diálogo sobre o navegador,
 * com bordas arredondadas de 22dp, sugestões locais e remotas e entrada por voz.
 */
@Composable
fun FloatingSearchBox(
    state: BrowserUiState,
    vm: BrowserViewModel,
) {
    // The query holder qS survives recreation through rememberSaveable and is shared with the
    // content composable, which edits it directly.
    val qS = rememberSaveable { mutableStateOf("") }; var q by qS
    val focus = remember { FocusRequester() }
    // The name is recomputed only when the engine id changes, and an id missing from
    // SearchEngines.all falls back to the raw id.
    val engine = remember(state.searchEngineId) {
        SearchEngines.all.firstOrNull { it.id == state.searchEngineId }?.name ?: state.searchEngineId
    }
    val lang = remember(state.languageCode) { GrokClient.languageName(state.languageCode) }
    // Whitespace-only input is ignored, while "  cats " is submitted as "cats". The field is
    // cleared before the view model call.
    val doSearch = {
        if (q.isNotBlank()) {
            val s = q.trim()
            q = ""
            vm.submitFloatingSearch(s)
        }
    }
    val context = LocalContext.current
    val activity = context as? Activity
    // A recognizer exists only when the context is an Activity, and it is rebuilt if that activity
    // changes.
    val speech = remember(activity) { activity?.let { SpeechToText(it) } }
    val listeningS = remember { mutableStateOf(false) }; var listening by listeningS
    // Stopping recognition on dispose keeps late callbacks from writing into the query after the
    // popup leaves composition.
    DisposableEffect(Unit) { onDispose { speech?.stop() } }
    // Partial transcripts overwrite the query as the user speaks, and either the final result or
    // an error lowers the listening flag.
    val startVoice: () -> Unit = {
        listening = true
        speech?.start(state.languageCode,
            onPartial = { q = it },
            onResult = { q = it; listening = false },
            onError = { listening = false },
        )
    }
    // Voice starts only when the permission is granted, and a denial leaves the state untouched.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice()
    }
    val suggS = remember { mutableStateOf<List<String>>(emptyList()) }; var sugg by suggS
    val mineS = remember { mutableStateOf<List<Suggest.Item>>(emptyList()) }; var mine by mineS
    // This counter is a key of the local-suggestion effect, so changing it reruns that effect with
    // an unchanged query.
    val removedRevS = remember { mutableStateOf(0) }; var removedRev by removedRevS
    val activeTab = state.tabs.firstOrNull { it.id == state.activeTabId }
    // When no tab matches activeTabId, the popup is treated as not private.
    val isPrivateTab = activeTab?.isIncognito == true

    // Sugestões locais a partir do histórico
    LaunchedEffect(q, removedRev) {
        val query = q.trim()
        // History is read when the effect starts. Because the effect is keyed only on q and
        // removedRev, a history change alone does not refresh it.
        val sources = state.history.map { it.title to it.url }
        val suggestions = withContext(Dispatchers.Default) {
            // Private tabs get no local suggestions, and the flag is also passed to
            // personalSuggestRows.
            if (isPrivateTab) {
                emptyList()
            } else {
                personalSuggestRows(query, isPrivateTab, sources)
            }
        }
        mine = suggestions
    }

    // Sugestões remotas
    LaunchedEffect(q, state.languageCode) {
        val query = q.trim()
        // Queries shorter than two characters or resembling a URL clear remote suggestions without
        // a request. For example, "a" gives an empty list, while "ab" is fetched after the delay.
        if (query.length < 2 || Suggest.looksLikeUrl(query)) {
            sugg = emptyList(); return@LaunchedEffect
        }
        // Each change to q restarts this effect and cancels the pending delay, so only a 160 ms
        // pause in typing sends a request.
        delay(160) // debounce da digitação
        sugg = try {
            withContext(Dispatchers.IO) {
                // Only the primary language subtag is sent, so "pt-BR" becomes "pt".
                Suggest.remote(query, state.languageCode.substringBefore('-'))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // Turning off the platform default width lets the full-screen box and its outside-tap handler
    // cover the whole window.
    Dialog(
        onDismissRequest = { vm.openFloatingSearch(false) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Toque fora da caixa fecha a pesquisa
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    vm.openFloatingSearch(false)
                },
            contentAlignment = Alignment.TopCenter,
        ) {
            // container principal
            val popupBg = Color(0xFFFDFDFF)
            // The status bar padding keeps the popup below the status bar, and the 12dp side
            // padding sets its width inside the full-width dialog.
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 16.dp)
                    .fillMaxWidth()
                    // consome o toque para não fechar ao tocar dentro da caixa
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                shape = RoundedCornerShape(22.dp),
                color = popupBg,
                shadowElevation = 14.dp,
            ) {
                FloatingSearchBoxContent(
                    submit = doSearch,
                    focus = focus,
                    query = qS,
                    vm = vm,
                    speech = speech,
                    startVoice = startVoice,
                    micPermission = micPermission,
                    listening = listeningS,
                    engine = engine,
                    lang = lang,
                    mine = mineS,
                    removedRev = removedRevS,
                    sugg = suggS,
                    uiState = state,
                )
            }
        }
    }

    // Any exception from requestFocus is swallowed, so the popup still opens even if focus cannot
    // be set.
    LaunchedEffect(Unit) {
        // foca o campo logo após abrir o diálogo
        try {
            delay(80)
            focus.requestFocus()
        } catch (_: Throwable) {}
    }
}

@Composable
internal fun Chip(label: String, accent: Boolean, onClick: () -> Unit) {
    // With accent set, the chip uses a teal fill with white text, and otherwise a pale fill with
    // dark text. The label is clipped to one line.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (accent) Color(0xFF00897B) else Color(0xFFEFF3FB))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (accent) Color.White else Color(0xFF1B1F2A),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

@Composable
internal fun Selector(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier is applied before clip and background, so the caller sets size and
    // weight while the rounded pale pill comes after.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFEFF3FB))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = Color(0xFF6A7080), fontSize = 11.sp)
        // The value is followed by a down-arrow to mark the selector as a picker and is kept to
        // one line.
        Text("$value  ▾", color = Color(0xFF1B1F2A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
