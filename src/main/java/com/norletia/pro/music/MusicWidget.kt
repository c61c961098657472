/*
 * Builds the home-screen widget's RemoteViews from MusicEngine's current state and points its
 * buttons at MusicService start commands, so widget taps take the same onStartCommand path as the
 * notification. refresh pushes fresh views to every placed instance. MusicWidgetProvider redraws
 * on system update requests and can ask the launcher to pin a widget.
 */
package com.norletia.pro.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.norletia.pro.R

/** Home-screen music widget: art, title, artist and previous / play-pause / next. */
object MusicWidget {

    /**
     * Request codes 20 to 22 keep each button's PendingIntent separate from the others.
     */
    private fun action(ctx: Context, action: String, req: Int): PendingIntent =
        PendingIntent.getService(ctx, req, Intent(ctx, MusicService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** The widget's views for MusicEngine's current track. */
    fun views(ctx: Context): RemoteViews {
        val s = MusicEngine.state.value
        val t = s.current
        return RemoteViews(ctx.packageName, R.layout.widget_music).apply {
            // With no current track the title falls back to the app name and the artist is empty.
            setTextViewText(R.id.widget_title, t?.title ?: "NorleTia Music")
            setTextViewText(R.id.widget_artist, t?.artist ?: "")
            setImageViewResource(R.id.widget_play,
                if (s.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            // Art is loaded in the calling thread at size 192. A failure or null shows the
            // built-in drawable instead.
            val art = t?.let { runCatching { ArtLoader.load(ctx, it, 192) }.getOrNull() }
            if (art != null) setImageViewBitmap(R.id.widget_art, art)
            else setImageViewResource(R.id.widget_art, R.drawable.widget_wheel_core)
            setOnClickPendingIntent(R.id.widget_prev, action(ctx, MusicService.ACTION_PREV, 20))
            // The action is fixed when the views are built, so the widget must be refreshed after
            // a play-state change or the button keeps its old action.
            setOnClickPendingIntent(R.id.widget_play,
                action(ctx, if (s.playing) MusicService.ACTION_PAUSE else MusicService.ACTION_PLAY, 21))
            setOnClickPendingIntent(R.id.widget_next, action(ctx, MusicService.ACTION_NEXT, 22))
            // A tap on the rest of the widget opens MusicActivity.
            setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(ctx, 23,
                Intent(ctx, MusicActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    /** Redraws every placed widget; nothing happens when none is placed. */
    fun refresh(ctx: Context) {
        val m = AppWidgetManager.getInstance(ctx) ?: return
        val ids = m.getAppWidgetIds(ComponentName(ctx, MusicWidgetProvider::class.java))
        // Every placed instance gets the same views.
        if (ids.isNotEmpty()) m.updateAppWidget(ids, views(ctx))
    }
}

class MusicWidgetProvider : AppWidgetProvider() {
    companion object {
        /** Asks the launcher to pin the widget; false when it can't. */
        fun requestPin(ctx: Context): Boolean {
            val m = AppWidgetManager.getInstance(ctx) ?: return false
            // Returns false when the launcher can't pin; otherwise returns requestPinAppWidget's
            // result.
            if (!m.isRequestPinAppWidgetSupported) return false
            return m.requestPinAppWidget(ComponentName(ctx, MusicWidgetProvider::class.java), null, null)
        }
    }

    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        // All requested ids get the same views built from the current engine state.
        m.updateAppWidget(ids, MusicWidget.views(ctx))
    }
}
