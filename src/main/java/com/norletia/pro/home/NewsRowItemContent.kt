/*
 * Shows the news feed as one horizontal, faded row of tappable cards inside a lazy list item. The
 * invoke operator reads uiState.endlessNews and turns each article into a 220dp card. The card
 * holds a 16:9 media area, a title of at most two lines and a one-line meta caption. It remembers
 * one scroll state, which both the LazyRow and NewsRowEffect use. NewsRowEffect is restarted each
 * time the article count changes. A tap on a card calls vm.openNewsArticleOrSearch with that
 * article, and a long press calls vm.openNewsFeed.
 */
package com.norletia.pro.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openNewsArticleOrSearch
import com.norletia.pro.browser.openNewsFeed
import com.norletia.pro.ui.theme.Frost

/**
 * Holds the state it needs as fields, so the row can be composed by calling the instance.
 */
internal class NewsRowItemContent(
    private val uiState: BrowserUiState,
    private val featAlpha: State<Float>,
    private val vm: BrowserViewModel
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The list state is remembered here, so the scroll position survives recompositions of
        // this item.
        val listState = rememberLazyListState()

        // The keys make the effect cancel and start again whenever the article count changes or a
        // new list state is created.
        LaunchedEffect(listState, uiState.endlessNews.size) {
            NewsRowEffect(listState, uiState, vm)
        }

        // The alpha is set inside the graphicsLayer block, so a change in featAlpha only redraws
        // the row and does not recompose it.
        LazyRow(
            state = listState,
            modifier = Modifier.graphicsLayer { alpha = featAlpha.value }.fillMaxWidth().testTag("news_one_row"),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys come from the article ids, which must be unique in the list, because LazyRow
            // rejects duplicate keys.
            items(uiState.endlessNews, key = { it.id }) {
                // A blank URL counts as no image, so the placeholder text is shown instead.
                val img = it.imageUrl?.takeIf { url -> url.isNotBlank() }

                // The clip comes before the background and the click handling, so both follow the
                // rounded corners.
                Column(
                    modifier = Modifier
                        .width(220.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.96f))
                        .combinedClickable(onClick = { vm.openNewsArticleOrSearch(it) }, onLongClick = { vm.openNewsFeed() }),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .background(Color(0xFFDDE7F5)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        if (img != null) {
                            AsyncImage(model = img, contentDescription = it.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            // A blank source falls back to "News", the same rule as in the
                            // caption.
                            Text(it.source.ifBlank { "News" }, modifier = Modifier.align(Alignment.Center), color = Color(0xFF1E4E8C), fontWeight = FontWeight.Bold)
                        }
                        // The play badge is drawn after the image or placeholder, so it sits on
                        // top of them.
                        if (it.isVideo) {
                            Box(modifier = Modifier.align(Alignment.Center).size(40.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                                Text("▶", color = Color.White, fontSize = 18.sp)
                            }
                        }
                    }
                    Text(
                        text = it.title,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = Color(0xFF0A0F1A),
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // For example, a video article with a blank source, where newsAgo returns
                    // null, gets the caption "News · Recently · Video".
                    Text(
                        text =
                            (it.source.ifBlank { "News" }) +
                                " · " + (newsAgo(it.publishedAt) ?: "Recently") +
                                (if (it.isVideo) " · Video" else ""),
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
                        color = Frost.popInk,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
