/*
 * Renders a shopping search screen from a BrowserUiState and sends every user action back through
 * BrowserViewModel extension functions such as setShopQuery, searchShop, setEnabledStores and
 * loadMoreShop. The screen has a header with a query field, a row of country, store and sort
 * chips, a provider status strip and a lazy grid of results. Results from state.shopResults are
 * split by ResultKind into product cards and store-link cards. Products whose titles overlap
 * strongly are merged into one card that can compare stores. The composables keep no shop data of
 * their own, only menu and disclosure flags; opening any product, comparison row or store link
 * hands its URL to onBuy, and paging starts when the grid is scrolled close to its end.
 */
package com.norletia.pro.shop

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.loadMoreShop
import com.norletia.pro.browser.searchShop
import com.norletia.pro.browser.setEnabledStores
import com.norletia.pro.browser.setShopQuery
import com.norletia.pro.browser.setStoreCountry
import com.norletia.pro.browser.setStoreSort
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.Dedupe
import com.norletia.pro.search.engine.ResultKind
import com.norletia.pro.search.engine.ShopStores
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Screen-wide text colours from packed ARGB values: Ink for primary text, Muted for secondary
 * text, Green for the discount badge and Blue for the store name line.
 */
private val Ink = Color(4279967530L);
private val Muted = Color(4283060320L);
private val Green = Color(4278939178L);
private val Warn = Color(4288295954L);
private val Blue = Color(4278938571L);

/**
 * onBack defaults to doing nothing. onBuy is the single exit for opening a merchant page and
 * receives the chosen result's URL.
 */
@Composable
fun ShopScreen(state: BrowserUiState, vm: BrowserViewModel, onBack: () -> Unit = {}, onBuy: (String) -> Unit) {
    // Both filtered lists are recomputed only when the shopResults list changes. A result whose
    // kind is neither PRODUCT nor STORE_LINK lands in neither list and is not rendered anywhere on
    // this screen.
    val products = remember(state.shopResults) { state.shopResults.filter { it.kind == ResultKind.PRODUCT } }
    val storeLinks = remember(state.shopResults) { state.shopResults.filter { it.kind == ResultKind.STORE_LINK } }
    // Grouping depends on list order, so the first product of each group decides the card's title,
    // image, store label and main link.
    val groups = remember(products) { groupSameProduct(products) }
    val gridState = rememberLazyGridState()
    // Runs once when the screen enters composition: it seeds an empty shop query from the general
    // query, then starts a search only if no results are loaded yet.
    LaunchedEffect(Unit) {
        if (state.shopQuery.isBlank() && state.norletiaQuery.isNotBlank()) {
            vm.setShopQuery(state.norletiaQuery)
        }
        // `state` is still the value captured before setShopQuery, so the norletiaQuery check is
        // what lets the first search run after seeding.
        if (state.shopResults.isEmpty() && (state.shopQuery.isNotBlank() || state.norletiaQuery.isNotBlank())) {
            // Because this only fires with empty results, a composition that already holds results
            // does not start a new search.
            vm.searchShop()
        }
    }
    // The keys restart the collector whenever exhaustion, the loading flag or the group count
    // changes. The lambda reads `state` as captured at launch, so without these restarts it would
    // act on stale flags. A restart also resets distinctUntilChanged, so a new page is checked
    // again even if the layout position is unchanged.
    LaunchedEffect(gridState, state.shopExhausted, state.shopLoadingMore, groups.size) {
        // snapshotFlow re-runs whenever the grid's layout info changes and emits the last visible
        // index together with the total item count.
        snapshotFlow {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()
            val total = gridState.layoutInfo.totalItemsCount
            // With no visible items the index is -1, which keeps `near` false on an empty grid.
            Triple(last?.index ?: -1, total, Unit)
        }.distinctUntilChanged().collect { (lastIndex, total, _) ->
            if (state.shopExhausted) return@collect
            // Worked example: with 20 grid items, last visible index 17 satisfies 17 >= 20 - 3 and
            // triggers a load, while index 16 does not. The count includes header and footer
            // items, not only cards.
            val near = lastIndex >= 0 && lastIndex >= total - 3
            // Skipping while shopLoadingMore is set keeps a second page request from starting
            // while one is still in flight.
            if (near && !state.shopLoadingMore) vm.loadMoreShop()
        }
    }
    // Vertical stack: header, filter chips and the provider strip take their natural height, and
    // the grid fills the rest.
    Column(
        Modifier
            .fillMaxSize()
            .background(NorletiaColors.navy)
            .statusBarsPadding()
    ) {
        // Header: toolbar with a rounded search pill.
        Row(
            Modifier
                .fillMaxWidth()
                .background(NorletiaColors.accent)
                .padding(horizontal = 2.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, Modifier.size(36.dp)) {
                Icon(Icons.Default.ArrowBack, "Back", Modifier.size(22.dp), tint = Color.White)
            }
            Row(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .shadow(2.dp, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Search, null, Modifier.size(16.dp), tint = Color(0xFF9E9E9E))
                Spacer(Modifier.width(6.dp))
                // Each keystroke only updates shopQuery in the view model; a search runs only from
                // the keyboard's Search action or the Search button, never while typing.
                BasicTextField(
                    value = state.shopQuery,
                    onValueChange = vm::setShopQuery,
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Color(0xFF212121), fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(NorletiaColors.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.searchShop() }),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                            // The hint shows only while the query is empty. inner() is drawn after
                            // it, so the cursor and typed text sit on top of the hint.
                            if (state.shopQuery.isEmpty()) Text("Search for products", color = Color(0xFF9E9E9E), fontSize = 13.sp)
                            inner()
                        }
                    },
                )
            }
            // Same action as the keyboard's Search key, for users who tap instead.
            TextButton(
                onClick = vm::searchShop,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) { Text("Search", color = Color.White, fontWeight = FontWeight.Medium, fontSize = 13.sp) }
        }
        // Horizontal scrolling lets all three chips stay reachable on narrow screens.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Country and sort choices go to the view model as soon as an item is picked. Store
            // toggles are only committed and re-searched when the store menu is dismissed.
            CountryPicker(state, vm)
            StorePicker(state, vm)
            SortPicker(state, vm)
        }
        // Provider status strip: failures are shown here, not as result cards.
        ShopProviderStrip(state)
        // Adaptive columns fit as many 160dp-minimum columns as possible. On a 360dp-wide screen
        // the 8dp padding on each side leaves 344dp, and (344 + 8) / (160 + 8) gives 2 columns.
        // Section headers and the footer use GridItemSpan(maxLineSpan) to take a full row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            state = gridState,
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF2F4F8)),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Feature explainer leads the screen only before the first search.
            if (state.shopQuery.isBlank() && state.shopResults.isEmpty()) {
                // The explainer disappears as soon as a query is typed or any result exists.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    InfoBox(
                        "Norletia Shop collects shopping search and store links from the providers enabled in Settings. Product links are informational and are not affiliate links; Norletia may receive commission from Amazon or eBay.\n\nAmazon checks Product Advertising API. Amazon product links are tagged for Norletia' available Associates partner identity; Norletia may receive commission from qualifying purchases.\n\nSearch a product, compare stores, and open the merchant page to buy. Prices are not rechecked, alerted, or user seller data.",
                    )
                }
            }
            // Grouped result cards.
            if (groups.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("Product results", Modifier.padding(start = 4.dp), color = Ink, fontWeight = FontWeight.SemiBold)
                }
                // Keys come from the first product's URL, falling back to its title when the URL
                // is blank. Stable keys keep each card's remembered "Compare stores" state
                // attached to the same group when new pages arrive.
                items(
                    items = groups,
                    key = { g -> g.first().url.ifBlank { g.first().title } },
                ) { g ->
                    ProductCard(g, state.shopCheckedAt, vm, onBuy)
                }
            }

            // Direct store links are presented as a separate section.
            if (storeLinks.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.padding(start = 4.dp, top = 4.dp)) {
                        Text("Store search links", color = Ink, fontWeight = FontWeight.SemiBold)
                        // The subtitle comes from the status entry whose name is exactly "Live
                        // store links", and appears only when that entry has a non-blank message.
                        state.shopStatus.firstOrNull { it.name == "Live store links" }?.message?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = Muted, fontSize = 11.sp)
                        }
                    }
                }
                // Store links without a URL are keyed by domain plus title.
                items(
                    items = storeLinks,
                    key = { it.url.ifBlank { it.domain + ":" + it.title } },
                ) { r -> StoreLinkCard(r, onBuy) }
            }
            // Error message when the search failed with no results, not a blank grid.
            if (state.shopQuery.isNotBlank() && state.shopResults.isEmpty() && !state.shopLoadingMore && state.shopError != null) {
                // Shown only when a query is set, no results are present, no page is loading and
                // shopError is non-null; the retry button repeats the same searchShop call.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.padding(4.dp)) {
                        Text(
                            text = state.shopError ?: "",
                            color = Ink,
                            fontSize = 13.sp,
                        )
                        TextButton(onClick = { vm.searchShop() }) { Text("Try again") }
                    }
                }
            }

            // This footer item is always in the grid, even when empty, so it counts toward
            // totalItemsCount in the near-end check above.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Load-more is triggered by the grid-scroll LaunchedEffect above.
                if (state.shopLoadingMore) {
                    Text("Loading more…", color = Muted, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(12.dp))
                } else if (state.shopExhausted) {
                    Text("No more items", color = Muted, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(12.dp))
                }
            }
        }
    }
}

/** Group results that are clearly the same product (title-token Jaccard ≥ 0.8) into one
 *  card with a "Compare stores" disclosure, so the same item isn't listed twice. */
private fun groupSameProduct(products: List<AResult>): List<List<AResult>> {
    // Single greedy pass: each product joins the first existing group whose tokens match,
    // otherwise it starts a new group. groups and groupTokens are parallel lists, and a group's
    // token set is that of its first member only; later members never change it. Cost grows with
    // products times groups.
    val groups = mutableListOf<MutableList<AResult>>()
    val groupTokens = mutableListOf<Set<String>>()
    for (r in products) {
        val t = Dedupe.titleTokens(r.title)
        // The size test sits inside the lambda, so a title with fewer than three tokens matches no
        // group and always starts its own. For example, a two-token title never merges, even with
        // an identical title.
        val idx = groupTokens.indexOfFirst { tk -> t.size >= 3 && Dedupe.jaccard(tk, t) >= 0.8 }
        // The else branch adds to both lists together, which keeps their indices aligned so idx
        // addresses the same group in each.
        if (idx >= 0) groups[idx].add(r) else { groups.add(mutableListOf(r)); groupTokens.add(t) }
    }
    return groups
}

/**
 * Full-width white rounded panel used for the explainer text.
 */
@Composable
private fun InfoBox(text: String) {
    Text(text, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
        .padding(14.dp), color = Ink, fontSize = 13.sp)
}

/**
 * Tappable pill with a dropdown arrow. clip comes before border, background and clickable, so the
 * fill and the press ripple follow the rounded shape.
 */
@Composable
private fun Chip(label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x33000000), RoundedCornerShape(18.dp))
            .background(Color.White).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Ink, fontSize = 12.sp)
        Icon(Icons.Default.ArrowDropDown, null, Modifier.size(16.dp), tint = Ink)
    }
}

@Composable
private fun CountryPicker(state: BrowserUiState, vm: BrowserViewModel) {
    // The open flag is local to this composable, so the menu starts closed whenever the picker
    // re-enters composition.
    val open = remember { mutableStateOf(false) }
    // countries holds code-to-label pairs. When the current code is not in that list, the raw code
    // is shown instead.
    val name = ShopStores.countries.firstOrNull { it.first == state.shopCountry }?.second ?: state.shopCountry
    Box {
        Chip("Country: $name") { open.value = true }
        SolidDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Picking a country sends its code to the view model and closes the menu. The current
            // country is shown in semibold.
            ShopStores.countries.forEach { (code, label) ->
                DropdownMenuItem(
                    text = { Text(label, fontWeight = if (code == state.shopCountry) FontWeight.SemiBold else FontWeight.Normal) },
                    onClick = { vm.setStoreCountry(code); open.value = false },
                )
            }
        }
    }
}

@Composable
private fun StorePicker(state: BrowserUiState, vm: BrowserViewModel) {
    val open = remember { mutableStateOf(false) }
    // The store list depends on the selected country, so the chip counts and menu entries change
    // with it.
    val stores = ShopStores.forCountry(state.shopCountry)
    val enabled = state.shopStoresEnabled
    // Empty set means "all enabled" — show every store as on.
    fun isOn(id: String) = enabled.isEmpty() || id in enabled
    // Example: with 5 stores and an empty enabled set the chip reads 5/5; with {a, b} it reads
    // 2/5. Enabled ids that are not in this country's list are not counted.
    val on = stores.count { isOn(it.id) }
    Box {
        Chip("Stores ($on/${stores.size})") { open.value = true }
        // Toggles inside the menu are sent with live = false, and the search runs here once on
        // dismiss, so changing several stores costs one search instead of one per tap.
        SolidDropdownMenu(
            expanded = open.value,
            onDismissRequest = {
                open.value = false
                if (state.shopQuery.isNotBlank()) vm.searchShop()
            },
            modifier = Modifier.heightIn(max = 460.dp),
        ) {
            // Select-all and reset shortcuts. An empty enabled set means all stores are on.
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.Top) {
                // "Select all" stores the explicit id set for this country, while "Reset" stores
                // an empty set. isOn shows every listed store as checked in both cases.
                TextButton(onClick = {
                    vm.setEnabledStores(stores.map { it.id }.toSet(), live = false)
                }) { Text("Select all") }
                TextButton(onClick = {
                    vm.setEnabledStores(emptySet(), live = false)
                }) { Text("Reset") }
            }
            stores.forEach { s ->
                val checked = isOn(s.id)
                // A tap starts from the full id set when the enabled set is empty. Example: with
                // stores a, b and c and an empty set, unchecking b stores {a, c} rather than an
                // empty set.
                DropdownMenuItem(
                    text = {
                        Text(
                            s.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    leadingIcon = { if (checked) Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = NorletiaColors.accent) },
                    onClick = {
                        val current = if (enabled.isEmpty()) stores.map { it.id }.toSet() else enabled
                        val next = if (checked) current - s.id else current + s.id
                        // An empty set would mean all stores, so the last enabled store stays on.
                        if (next.isNotEmpty()) vm.setEnabledStores(next, live = false)
                    },
                )
            }
        }
    }
}

@Composable
private fun SortPicker(state: BrowserUiState, vm: BrowserViewModel) {
    // Only the option key goes to the view model. Any unrecognised shopStoreSort value is labelled
    // "Relevance".
    val open = remember { mutableStateOf(false) }
    val options = listOf("relevance" to "Relevance", "price_low" to "Price: low to high",
        "price_high" to "Price: high to low", "rating" to "Rating")
    val label = options.firstOrNull { it.first == state.shopStoreSort }?.second ?: "Relevance"
    Box {
        Chip("Sort: $label") { open.value = true }
        SolidDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            options.forEach { (key, l) ->
                DropdownMenuItem(text = { Text(l) }, onClick = { vm.setStoreSort(key); open.value = false })
            }
        }
    }
}

/** Provider status strip: one chip per provider with its state or message. */
@Composable
private fun ShopProviderStrip(state: BrowserUiState) {
    // With no provider statuses, the strip is left out entirely instead of drawing an empty bar.
    if (state.shopStatus.isEmpty()) return
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each status maps to a background colour and a text. "failed" and "unavailable" show the
        // provider's message, "ok" shows a check mark with the result count, and any other state
        // shows the name followed by an ellipsis.
        state.shopStatus.forEach { s ->
            val (bg, text) = when (s.state) {
                "failed" -> Color(0xFFFDECEA) to "${s.name}: ${s.message}"
                "unavailable" -> Color(0xFFF1F3F4) to "${s.name}: ${s.message}"
                "ok" -> Color(0xFFE6F4EA) to "${s.name} ✓ ${s.count}"
                else -> Color(0xFFFFF8E1) to "${s.name}…"
            }
            Text(
                text = text,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(bg).padding(horizontal = 6.dp, vertical = 3.dp),
                color = Ink,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Returns null when the key is missing or blank, so callers can show their own placeholder. The
 * value is used exactly as supplied and is never reformatted.
 */
private fun money(r: AResult, key: String): String? {
    val v = r.extra[key]?.takeIf { it.isNotBlank() } ?: return null
    val cur = r.extra["currency"].orEmpty()
    // Currency codes match case-insensitively. Example: price "1,299" with currency "inr" gives
    // "₹1,299"; an unlisted code such as "JPY" gives "JPY 1,299"; with no currency, only the bare
    // value is returned.
    val sym = when (cur.uppercase()) {
        "USD" -> "$"; "BDT" -> "৳"; "INR" -> "₹"; "EUR" -> "€"; "GBP" -> "£"; "AED" -> "AED "
        else -> if (cur.isNotBlank()) "$cur " else ""
    }
    return sym + v
}

/** Formats when prices were last checked. */
@Composable
private fun checkedLabel(epoch: Long): String {
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epoch))
    return when {
        DateUtils.isToday(epoch) -> "today $time"
        else -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epoch))
    }
}

/**
 * The first result of the group stands for the whole card: title, image, price, store label, main
 * link and the tracked item all come from it.
 */
@Composable
private fun ProductCard(group: List<AResult>, shopCheckedAt: Long, vm: BrowserViewModel, onBuy: (String) -> Unit) {
    val r = group.first()
    val ctx = LocalContext.current
    // "Compare stores" disclosure for products offered by multiple stores.
    val expanded = remember { mutableStateOf(false) }
    // A tap anywhere on the card opens the representative result's URL. The clickable comparison
    // rows inside take their own taps first.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { onBuy(r.url) }.padding(8.dp),
    ) {
        // Results without an image get a 1.6:1 placeholder, so those cards are shorter than cards
        // with the square image.
        if (!r.image.isNullOrBlank()) {
            AsyncImage(
                model = r.image, contentDescription = r.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF5F5F5)),
                contentScale = ContentScale.Fit,
            )
        } else {
            Box(
                Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF1F3F4)),
                contentAlignment = Alignment.Center,
            ) { Text("Image unavailable", color = Muted, fontSize = 11.sp) }
        }
        Spacer(Modifier.height(6.dp))
        Text(r.title, color = Ink, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // Brand, when the provider supplies one.
        r.extra["brand"]?.takeIf(String::isNotBlank)?.let { Text(it, color = Muted, fontSize = 11.sp) }
        val price = money(r, "price")
        val orig = money(r, "originalPrice")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(price ?: "Price unavailable", fontWeight = if (price != null) FontWeight.Bold else FontWeight.Normal,
                color = if (price != null) Ink else Muted, fontSize = if (price != null) 15.sp else 12.sp)
            // The struck-through original price is shown only when its formatted text differs from
            // the current price.
            if (orig != null && orig != price) {
                Spacer(Modifier.width(6.dp))
                Text(orig, color = Muted, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
                // Show a discount badge only when it's a genuine current-vs-original cut.
                val p = r.extra["price"]?.replace(",","")?.toDoubleOrNull()
                val o = r.extra["originalPrice"]?.replace(",","")?.toDoubleOrNull()
                if (p != null && o != null && o > p) {
                    Spacer(Modifier.width(4.dp))
                    Text("${((1 - p / o) * 100).toInt()}% off", color = Green, fontSize = 11.sp)
                }
            }
        }
        // Compact detail line — only fields the provider actually supplied.
        val details = buildList {
            // The review count is appended in parentheses only when present, and condition is
            // skipped when it repeats availability.
            r.extra["rating"]?.let { add("★ $it" + (r.extra["reviews"]?.let { c -> " ($c)" } ?: "")) }
            r.extra["availability"]?.let(::add)
            r.extra["condition"]?.takeIf { it != r.extra["availability"] }?.let(::add)
            // Seller feedback is added after the seller name, separated by a middle dot.
            r.extra["seller"]?.let { add("Seller: $it" + (r.extra["sellerFeedback"]?.let { f -> " · $f" } ?: "")) }
            r.extra["delivery"]?.let(::add)
        }
        if (details.isNotEmpty()) Text(details.joinToString(" · "), color = Muted, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // The store label falls back to the result's source when no store extra is set.
        Text(r.extra["store"] ?: r.source, color = Blue, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        // Multi-store products collapse into one card; expand to choose a store. The card
        // itself opens the first store of the group.
        if (group.size > 1) {
            TextButton(onClick = { expanded.value = !expanded.value }, contentPadding = PaddingValues(0.dp)) {
                Text(if (expanded.value) "Hide comparison" else "Compare ${group.size} stores", fontSize = 12.sp)
            }
            if (expanded.value) {
                // The comparison lists every group member, including the representative. Each row
                // opens its own URL and shows a dash when that member has no price.
                group.forEach { s ->
                    Row(Modifier.fillMaxWidth().clickable { onBuy(s.url) }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top) {
                        Text(s.extra["store"] ?: s.source, Modifier.weight(1f), color = Ink, fontSize = 11.sp)
                        Text(money(s, "price") ?: "—", color = Ink, fontSize = 11.sp)
                    }
                }
            }
        }
        // Freshness only when a price is shown.
        if (price != null && shopCheckedAt > 0L) {
            // shopCheckedAt is one timestamp for the whole search, so every priced card shows the
            // same time. Zero or negative values hide the line.
            Text("Price checked: ${checkedLabel(shopCheckedAt)}", color = Muted, fontSize = 10.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onBuy(r.url) }, contentPadding = PaddingValues(0.dp)) { Text("Open store") }
            Spacer(Modifier.width(8.dp))
            // The price is sent as a number with commas removed, or null when it does not parse.
            // The toast is shown right after the track call.
            TextButton(onClick = {
                    PriceTracker.track(ctx, r.title, r.url, r.extra["store"] ?: r.source,
                        r.extra["price"]?.replace(",", "")?.toDoubleOrNull(),
                        r.extra["currency"].orEmpty(), r.image)
                    vm.toast("Tracking price — checked about every 6 hours")
                }, contentPadding = PaddingValues(0.dp)) { Text("Track price") }
        }
    }
}

/**
 * A deep link into a store's own search: a tap anywhere, or the button, hands r.url to onBuy.
 */
@Composable
private fun StoreLinkCard(r: AResult, onBuy: (String) -> Unit) {
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { onBuy(r.url) }.padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The favicon is requested from the result's domain over https, and only when a domain
            // is present; otherwise the source name starts the row on its own.
            if (r.domain.isNotBlank()) {
                AsyncImage(
                    model = "https://${r.domain}/favicon.ico", contentDescription = null,
                    modifier = Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)),
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(r.source, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        Text(r.title, color = Muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // No price, no "match". This card is a deep link into a store's own search.
        Text("Store search", color = Muted, fontSize = 10.sp)
        TextButton(onClick = { onBuy(r.url) }, contentPadding = PaddingValues(0.dp)) { Text("Search store") }
    }
}
