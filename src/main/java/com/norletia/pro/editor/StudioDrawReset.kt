package com.norletia.pro.editor

import android.graphics.PointF
import kotlin.jvm.internal.Ref

/** Reset lai previous brush anchor khi drag end. */
internal class StudioDrawReset(private val last: Ref.ObjectRef<PointF?>) : Function0<Unit> {
    /**
     * With no anchor, StudioDrawMove returns early until the next drag start.
     */
    override fun invoke() { last.element = null }
}
