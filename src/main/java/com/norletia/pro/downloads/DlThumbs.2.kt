package com.norletia.pro.downloads

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.Frost

/** A download's thumbnail, or the fallback icon while none is available. Starts from the cached
 *  bitmap and loads one asynchronously if missing; video thumbnails get a play mark on top. */
@Composable
fun DlThumb(uri: String?, mime: String?, name: String?, fallback: ImageVector, modifier: Modifier) {
    val ctx = LocalContext.current
    val bmp by produceState<Bitmap?>(DlThumbs.cached(uri), uri) {
        if (value == null) value = DlThumbs.load(ctx, uri, mime, name)
    }
    Box(modifier.clip(RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        val b = bmp
        if (b != null) Image(b.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else Icon(fallback, null, tint = Frost.popInk)
        if (b != null && DlThumbs.kind(mime, name) == "video")
            Text("▶", color = Color.White, fontSize = 14.sp)
    }
}
