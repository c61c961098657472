/*
 * Stores the bytes and time it receives into vb and vt, then calls runAvEmit with every shared
 * ref. That output therefore also reflects the latest ab and at values written by RunAvEmitSecond.
 */
package com.norletia.pro.downloads

import kotlin.jvm.internal.Ref

class RunAvEmitFirst(private val vb: Ref.LongRef, private val vt: Ref.LongRef, private val ab: Ref.LongRef, private val t0: Long, private val item: DlItem, private val at: Ref.LongRef) : (Long, Long) -> Unit { override fun invoke(b0: Long, t0v: Long) { vb.element = b0; vt.element = t0v; NorletiaDownloads.runAvEmit(vb, ab, t0, item, vt, at) } }
