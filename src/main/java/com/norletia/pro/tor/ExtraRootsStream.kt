package com.norletia.pro.tor

import android.content.Context

import com.norletia.pro.R

import java.io.InputStream

/** Opens the packaged extra root certificates (raw resource extra_roots). */
internal class ExtraRootsStream(private val app: Context) : () -> InputStream {
    /**
     * Opens a new stream on each call, which the caller must close.
     */
    override fun invoke(): InputStream =
        app.resources.openRawResource(R.raw.extra_roots)
}
