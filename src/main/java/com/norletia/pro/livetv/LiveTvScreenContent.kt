package com.norletia.pro.livetv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.Dialog
import kotlinx.coroutines.CoroutineScope

/**
 * The Live TV window's body built from its item pieces: search box, filter chips
 * ([FilterChipRow]), count line, channel rows ([LiveTvChannelItems]) and the open picker.
 */
@Composable
internal fun LiveTvScreenContent(
    list: List<LiveTv.Channel>,
    allCount: Int,
    pending: Int,
    idx: LiveTv.Index,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    ctx: Context,
    filterState: MutableState<LiveTv.Filter>,
    pickState: MutableState<Pick?>,
    stState: State<LiveTv.Load>,
    viewState: MutableState<LiveTv.View>,
    checkingState: State<Int>,
    favsState: State<Set<String>>,
) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = filterState.value.query,
            onValueChange = remember(filterState) { FilterQueryChange(filterState) },
            placeholder = { Text("Search channels…") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), content = FilterChipRow(filterState, idx, pickState))
        val load = stState.value
        val note = (load as? LiveTv.Load.Ready)?.note
        val status = if (checkingState.value > 0) "${list.size} of $allCount channels · checking $pending…"
                     else "${list.size} of $allCount channels"
        Text(if (note != null) "$status · $note" else status, color = Muted, fontSize = 12.sp)
        if ((load as? LiveTv.Load.Ready)?.offline == true) {
            TextButton(onClick = remember(scope, ctx) { ReloadAction(scope, ctx) }) { Text("Retry") }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), content = LiveTvChannelItems(list, load, favsState, ctx))
    }
    pickState.value?.let { which ->
        val options = when (which) {
            Pick.CATEGORY -> LiveTvUi.categoryOptions(idx.categories, true).map { it.code to it.name }
            Pick.COUNTRY -> idx.countries.map { it.code to "${it.flag} ${it.name}" }
            Pick.LANGUAGE -> idx.languages.map { it.code to it.name }
            Pick.REGION -> idx.regions.map { it.code to it.name }
            Pick.SORT -> LiveTv.Sort.entries.map { it.name to it.label }
        }
        val q = remember(which) { mutableStateOf("") }
        Dialog({ pickState.value = null }) {
            Surface(color = Color.White) {
                PickerDialogBody(which.name.lowercase().replaceFirstChar { it.uppercase() }, options, q) { code ->
                    val f = filterState.value
                    filterState.value = when (which) {
                        Pick.CATEGORY -> f.copy(category = code, adult = false)
                        Pick.COUNTRY -> f.copy(country = code)
                        Pick.LANGUAGE -> f.copy(language = code)
                        Pick.REGION -> f.copy(region = code)
                        Pick.SORT -> f.copy(sort = LiveTv.Sort.valueOf(code))
                    }
                    pickState.value = null
                }
            }
        }
    }
}
