/*
 * Adapts a WebView to FullscreenZoom.Sink. Zoom, double-tap and end are left to other code. Time
 * queries and seeks run JavaScript in the page and parse the replies with WebVideoGestures.
 */
package com.norletia.pro.browser

import android.webkit.WebView
import com.norletia.pro.media.FullscreenZoom
import com.norletia.pro.media.WebVideoGestures

class FullscreenZoomSink(
    private val handlesDoubleTap: Boolean,
    private val view: WebView,
    private val gestures: WebVideoGestures
) : FullscreenZoom.Sink {

    override val pageHandlesDoubleTap: Boolean get() = handlesDoubleTap

    /**
     * Zoom steps, double taps and end are empty here; only the constructor's double-tap flag is
     * exposed.
     */
    override fun step(zoom: Float, panX: Float, panY: Float) {}

    override fun doubleTap() {}

    override fun end() {}

    override fun time(cb: (Pair<Double, Double>?) -> Unit) {
        // If evaluateJavascript throws, cb gets null at once rather than never being called.
        runCatching {
            // Picks the fullscreen video, else the video with the largest on-screen area. It
            // returns "currentTime,duration" with a non-finite duration as 0, or "none".
            view.evaluateJavascript(
                "(function(){try{var fe=document.fullscreenElement||document.webkitFullscreenElement,v=null;if(fe)v=fe.tagName==='VIDEO'?fe:fe.querySelector('video');if(!v){var b=0,vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){var r=vs[i].getBoundingClientRect(),a=r.width*r.height;if(a>b){b=a;v=vs[i];}}}if(!v)return 'none';return v.currentTime+','+(isFinite(v.duration)?v.duration:0);}catch(e){return 'none';}})()"
            ) { cb(gestures.parseTime(it)) }
        }.onFailure { cb(null) }
    }

    /**
     * Runs the gesture helper's seek script and replies with the parsed time, or null if the call
     * throws.
     */
    override fun seek(sec: Double, abs: Boolean, cb: (Pair<Double, Double>?) -> Unit) {
        runCatching {
            view.evaluateJavascript(gestures.seekJs(sec, abs)) { cb(gestures.parseTime(it)) }
        }.onFailure { cb(null) }
    }
}
