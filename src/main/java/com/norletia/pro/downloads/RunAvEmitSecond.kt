/*
 * Stores the bytes and time it receives into ab and at, then calls runAvEmit with every shared
 * ref. That output therefore also reflects the latest vb and vt values written by RunAvEmitFirst.
 */
package com.norletia.pro.downloads

import kotlin.jvm.internal.Ref

class RunAvEmitSecond(private val ab: Ref.LongRef, private val at: Ref.LongRef, private val vb: Ref.LongRef, private val t0: Long, private val item: DlItem, private val vt: Ref.LongRef) : (Long, Long) -> Unit { override fun invoke(b1: Long, t1v: Long) { ab.element = b1; at.element = t1v; NorletiaDownloads.runAvEmit(vb, ab, t0, item, vt, at) } }
