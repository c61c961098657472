/*
 * Builds and fills a channel tile entirely in code for a RecyclerView. create assembles the view
 * tree once: a card frame holding a logo box (initials under the logo, with live, favourite and
 * audio badges on top) and two text rows below it. create also attaches a focus listener that
 * enlarges and outlines the card. bind then fills a holder for one Channel. bindBadges refreshes
 * only the status and language badges, so it can be rerun on its own.
 */
package com.norletia.pro.aviantv

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * ViewHolder + factory for channel tiles. Pure code (no XML). Logos load
 * through Coil over an initials tile; a failed logo is cleared so the
 * initials show instead of a blank box.
 */
class ChannelVH(
    val root: FrameLayout,
    val logo: ImageView,
    val ini: TextView,
    val name: TextView,
    val meta: TextView,
    val fav: TextView,
    val live: TextView,
    val audio: TextView
) : RecyclerView.ViewHolder(root) {

    companion object {
        /**
         * A null fixedWidthDp makes the tile fill the parent's width; a value fixes the width in
         * dp and also shrinks the logo box.
         */
        fun create(parent: ViewGroup, fixedWidthDp: Int?): ChannelVH {
            val ctx = parent.context
            val root = FrameLayout(ctx)
            root.layoutParams = RecyclerView.LayoutParams(
                fixedWidthDp?.let { dp(ctx, it) } ?: RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(ctx, 5), dp(ctx, 5), dp(ctx, 5), dp(ctx, 5)) }
            root.background = U.round(U.CARD, dp(ctx, 12))
            root.isClickable = true
            root.isFocusable = true
            val tv = TypedValue()
            ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
            // The theme's selectableItemBackground is set as the foreground, so the touch ripple
            // stays when the focus listener swaps the background.
            root.foreground = ContextCompat.getDrawable(ctx, tv.resourceId)

            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8))
            }

            val logoBox = FrameLayout(ctx).apply {
                background = U.round(Color.parseColor("#232B42"), dp(ctx, 10))
            }
            val ini = U.tv(ctx, 20f, U.SUB, true).apply { gravity = Gravity.CENTER }
            val logo = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8))
            }
            // The initials are added first and the logo on top of them, so a cleared logo drawable
            // leaves the initials visible.
            logoBox.addView(ini, FrameLayout.LayoutParams(-1, -1))
            logoBox.addView(logo, FrameLayout.LayoutParams(-1, -1))

            val live = U.tv(ctx, 9f, Color.WHITE, true).apply {
                text = "● LIVE"
                background = U.round(U.LIVE, dp(ctx, 4))
                setPadding(dp(ctx, 5), dp(ctx, 1), dp(ctx, 5), dp(ctx, 1))
            }
            // The badges are added after the logo, so they draw over it in three corners.
            logoBox.addView(live, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                setMargins(dp(ctx, 4), dp(ctx, 4), 0, 0)
            })
            val fav = U.tv(ctx, 14f, Color.parseColor("#FFD54F")).apply {
                text = "★"; visibility = View.GONE
            }
            logoBox.addView(fav, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                setMargins(0, dp(ctx, 2), dp(ctx, 6), 0)
            })
            val audio = U.tv(ctx, 8.5f, Color.WHITE, true).apply {
                visibility = View.GONE
                background = U.round(Color.parseColor("#CC1565C0"), dp(ctx, 4))
                setPadding(dp(ctx, 4), dp(ctx, 1), dp(ctx, 4), dp(ctx, 1))
            }
            logoBox.addView(audio, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
                setMargins(dp(ctx, 4), 0, 0, dp(ctx, 4))
            })
            // The logo box is 72dp tall for fixed-width tiles and 78dp when the tile fills the
            // width.
            col.addView(logoBox, LinearLayout.LayoutParams(-1, dp(ctx, if (fixedWidthDp != null) 72 else 78)))

            val name = U.tv(ctx, 12.5f, U.TEXT, true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(ctx, 6), 0, 0)
            }
            val meta = U.tv(ctx, 10.5f, U.SUB).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            col.addView(name); col.addView(meta)
            root.addView(col)

            // D-pad feedback: scale up + ring + lift on focus.
            root.setOnFocusChangeListener { v, has ->
                v.animate().scaleX(if (has) 1.08f else 1f).scaleY(if (has) 1.08f else 1f)
                    .setDuration(120).start()
                // The focused card is lifted by 6dp of translationZ; when focus leaves, the lift,
                // the scale and the outline all return to zero.
                v.translationZ = if (has) dp(ctx, 6).toFloat() else 0f
                // The background is rebuilt on every focus change: a 3dp white border on the
                // focused colour, or no border when unfocused.
                v.background = U.round(if (has) U.CARD2 else U.CARD, dp(ctx, 12),
                    if (has) dp(ctx, 3) else 0, Color.WHITE)
            }
            return ChannelVH(root, logo, ini, name, meta, fav, live, audio)
        }

        private fun dp(ctx: Context, v: Number) = U.dp(ctx, v)
    }

    fun bind(ch: Channel, idx: Index?) {
        name.text = ch.name
        // Only the first category is shown. It is looked up in idx.catBy and otherwise capitalised
        // as is, so "news" becomes "News"; with no categories the text is empty.
        val cat = ch.categories.firstOrNull()?.let { idx?.catBy?.get(it) ?: it.replaceFirstChar { c -> c.uppercase() } } ?: ""
        // The flag prefix is added only when the country is non-empty, so meta may hold just the
        // category.
        meta.text = (if (ch.country.isNotEmpty()) "${U.flag(ch.country)} " else "") + cat
        ini.text = U.initials(ch.name)

        val src = ch.logo
        if (src == null) {
            // Holders are recycled, so any request from an earlier binding is disposed before the
            // image is cleared; otherwise that request could later show the wrong logo.
            logo.dispose()
            logo.setImageDrawable(null)
        } else {
            // The image is requested at 256 pixels. On error the drawable is cleared so the
            // initials underneath show through.
            val req = ImageRequest.Builder(logo.context)
                .data(src)
                .target(logo)
                .size(256)
                .listener(
                    onError = { _: ImageRequest, _: ErrorResult -> logo.setImageDrawable(null) } // show initials instead
                )
                .build()
            Coil.imageLoader(logo.context).enqueue(req)
        }
        // Badges are set last, after the text and the logo request.
        bindBadges(ch)
    }

    fun bindBadges(ch: Channel) {
        fav.visibility = if (Repo.favourites.contains(ch.id)) View.VISIBLE else View.GONE
        // Status 1 gives a green LIVE badge and status 2 an OFFLINE badge on a dimmed card; any
        // other value gives the default LIVE badge. Alpha is reset to 1 in every other branch
        // because a recycled card may still be dimmed.
        when (Health.status(ch)) {
            1 -> { live.text = "● LIVE"; live.background = U.round(Color.parseColor("#2E7D32"), dp(root.context, 4)); root.alpha = 1f }
            2 -> { live.text = "OFFLINE"; live.background = U.round(Color.parseColor("#616161"), dp(root.context, 4)); root.alpha = 0.55f }
            else -> { live.text = "● LIVE"; live.background = U.round(U.LIVE, dp(root.context, 4)); root.alpha = 1f }
        }
        // When Health reports no audio languages, the channel's declared languages are used
        // instead.
        val audios = Health.audioLangs(ch).ifEmpty { ch.languages }
        // Tags keep this order: MULTI, HIN, BAN. For example, a multi-audio channel with "hin"
        // shows the MULTI tag followed by "HIN".
        val tags = buildList {
            if (Health.multiAudio(ch)) add("\uD83C\uDFA7 MULTI")
            if ("hin" in audios) add("HIN")
            if ("ben" in audios) add("BAN")
        }
        // The audio badge is hidden when no tag applies, so an empty badge never shows.
        audio.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
        audio.text = tags.joinToString(" ")
    }
}
