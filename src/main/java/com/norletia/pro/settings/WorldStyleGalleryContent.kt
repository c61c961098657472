/*
 * Renders a style picker: a header counting every style, a search field and a three-column grid of
 * cards, one per style whose name matches the search text. The caller owns the query state; typing
 * writes to it, and the next recomposition filters the grid again. Tapping a card sends that
 * style's palette id to onPickPalette, shows a short toast, then calls onDismiss.
 */
package com.norletia.pro.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.WorldStyles

/** The searchable themes grid of the world style gallery. */
@Composable
private fun WorldStyleGalleryContent(
    styles: WorldStyles,
    query: MutableState<String>,
    context: Context,
    onDismiss: () -> Unit,
    onPickPalette: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp).fillMaxWidth().testTag("style_gallery"),
    ) {
        // The count comes from the whole list, not the filtered one, so it stays the same while
        // the user searches.
        Text(
            "Themes · ${styles.all.size} worlds",
            color = Color.White, fontSize = 18.sp,
        )
        // The remembered lambda keeps one instance across recompositions and writes each edit
        // straight into the caller's query, which triggers the re-filter below.
        OutlinedTextField(
            value = query.value, onValueChange = remember { { value: String -> query.value = value } },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            placeholder = { Text("Search themes…") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            ),
        )
        // The column count stays at three whatever the width; the fixed 440dp height bounds the
        // grid so it scrolls inside that area. Matching is a case-insensitive substring test, so
        // the query "ne" keeps both "Neon" and "Arcane".
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxWidth().height(440.dp),
        ) {
            // Empty query keeps every style, since every name contains the empty string. The style
            // id is the item key, so ids must be unique; duplicate keys make the lazy grid
            // throw, and stable keys keep cards matched to their styles as the filter changes.
            items(
                styles.all.filter { it.name.contains(query.value, ignoreCase = true) },
                key = { it.id },
            ) { s ->
                Card(
                    modifier = Modifier
                        .padding(4.dp)
                        .clickable {
                            // The palette is applied first, then the toast is shown, then the
                            // gallery is closed, so the toast still uses the context passed in
                            // before dismissal.
                            onPickPalette(s.palette.id)
                            Toast.makeText(context, "Theme applied", Toast.LENGTH_SHORT).show()
                            onDismiss()
                        },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = s.primary),
                    border = BorderStroke(1.dp, s.neon.copy(alpha = 0.4f)),
                ) {
                    // Centers the glyph above the name inside each card.
                    Column(
                        modifier = Modifier.padding(10.dp).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Each style's glyphs must hold at least one entry, because first() throws
                        // on an empty collection.
                        Text(s.glyphs.first(), fontSize = 30.sp)
                        Text(
                            s.name,
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
