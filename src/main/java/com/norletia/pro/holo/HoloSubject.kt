package com.norletia.pro.holo

import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Subject isolation for the photo path.
 *
 * Turns a relief side×side in [0..1] (0 = far/background, 1 = near) into a clean
 * monocular foreground matte: denoise spurious depth specks, smooth along real
 * edges (bilateral), pick the subject from the center-biased connected component
 * of a global threshold (a photo priority point can insist on a component
 * instead – tap-to-isolate), fill pinholes, soften the silhouette, and flatten
 * everything the matte cuts so it never becomes 3D geometry.
 *
 * Everything is pure [FloatArray] math.
 * Expects a row-major [side] × [side] relief unless noted otherwise.
 */
object HoloSubject {

    /** Largest depth difference a mesh triangle may span before it is dropped. */
    const val JUMP = 0.12f

    /**
     * Shared clean-up: 3×3 median (drops depth pops), edge-preserving
     * bilateral blend, then renormalization.
     */
    fun refine(
        d: FloatArray,
        side: Int,
        passes: Int = 2,
        sigma: Float = 0.06f,
    ): FloatArray {
        require(d.size == side * side)
        var cur = median3(d, side)
        val invTwoSigma2 = 1f / (2f * sigma * sigma)
        repeat(passes) {
            // Each pass writes a fresh buffer, so every pixel reads only the previous pass's
            // values.
            val next = FloatArray(cur.size)
            for (y in 0 until side) for (x in 0 until side) {
                val i = y * side + x
                val center = cur[i]
                var sum = center
                // The center always weighs 1, so wsum is never below 1 and the division cannot be
                // by zero.
                var wsum = 1f
                fun tap(j: Int) {
                    val dv = cur[j] - center
                    // With sigma 0.06, a neighbor 0.06 away weighs exp(-0.5) ≈ 0.61, while one
                    // 0.18 away weighs ≈ 0.011, so depth edges barely blur.
                    val w = exp(-dv * dv * invTwoSigma2)
                    sum += cur[j] * w; wsum += w
                }
                if (x > 0) tap(i - 1)
                if (x < side - 1) tap(i + 1)
                if (y > 0) tap(i - side)
                if (y < side - 1) tap(i + side)
                next[i] = sum / wsum
            }
            cur = next
        }
        return normalize(cur)
    }

    /**
     * Cleaned relief: repeated 3×3 medians, then a stronger bilateral refine
     * (specks out, surface kept, no silhouette change).
     */
    fun clean(d: FloatArray, side: Int): FloatArray = refine(median3(median3(d, side), side), side, 4, 0.05f)

    /**
     * Automatic isolation first; otherwise picks at a few central points, taking the
     * first whose coverage is plausible. Null if none is.
     */
    fun focus(d: FloatArray, side: Int): FloatArray? {
        auto(d, side)?.let { return it }
        for ((u, v) in listOf(0.5f to 0.5f, 0.5f to 0.42f, 0.5f to 0.6f)) {
            // This tolerance is tighter than the manual default of 0.16, so a fallback pick grows
            // less readily into the background.
            val m = pick(d, side, u, v, 0.12f) ?: continue
            val on = m.count { it >= 0.5f }
            // Coverage must be above 4% and below 75% of the grid.
            if (on > m.size / 25 && on < m.size * 3 / 4) return m
        }
        return null
    }

    /** 3×3 median filter with clamped borders. */
    fun median3(d: FloatArray, side: Int): FloatArray {
        val out = FloatArray(d.size)
        val window = FloatArray(9)
        for (y in 0 until side) for (x in 0 until side) {
            var k = 0
            for (dy in -1..1) for (dx in -1..1) {
                val sx = (x + dx).coerceIn(0, side - 1)
                val sy = (y + dy).coerceIn(0, side - 1)
                window[k++] = d[sy * side + sx]
            }
            window.sort()
            // Index 4 of the nine sorted values is the median. Clamped borders repeat edge pixels
            // in the window.
            out[y * side + x] = window[4]
        }
        return out
    }

    /** Rescales to [0..1], NaN taken as the minimum; a flat input becomes 0.5 everywhere. */
    fun normalize(d: FloatArray): FloatArray {
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (v in d) if (!v.isNaN()) { lo = min(lo, v); hi = max(hi, v) }
        val range = hi - lo
        // An all-NaN input leaves lo above hi, which also lands here.
        if (range < 1e-6f) return FloatArray(d.size) { 0.5f }
        return FloatArray(d.size) { ((if (d[it].isNaN()) lo else d[it]) - lo) / range }
    }

    /** Largest depth step between 4-neighbors, optionally only between pixels inside [mask]. */
    fun maxStep(d: FloatArray, side: Int, mask: FloatArray? = null): Float {
        var step = 0f
        for (y in 0 until side) for (x in 0 until side) {
            val i = y * side + x
            // A step counts only when both neighbors are inside the mask.
            if (mask != null && mask[i] < 0.5f) continue
            if (x < side - 1 && (mask == null || mask[i + 1] >= 0.5f)) step = max(step, abs(d[i] - d[i + 1]))
            if (y < side - 1 && (mask == null || mask[i + side] >= 0.5f)) step = max(step, abs(d[i] - d[i + side]))
        }
        return step
    }

    /**
     * Primary (automatic) isolation: threshold the relief and take the
     * most subject-like component; null if nothing credible splits off.
     */
    fun auto(d: FloatArray, side: Int): FloatArray? {
        // Otsu over the relief range: the most discriminating global threshold.
        val threshold = otsu(d)
        val rough = BooleanArray(d.size) { d[it] > threshold }
        // 4-connected components of the rough subject; keep the "most subject-like"
        // one: big and near the frame's center scores up, tiny/edge blobs down.
        val label = IntArray(d.size)
        var nextLabel = 0
        var best = 0
        var bestScore = 0.0
        val cq = (side - 1) / 2.0
        // Pixels are labeled as they are pushed, so each is pushed at most once and d.size slots
        // always suffice.
        val stack = IntArray(d.size)
        for (seed in d.indices) {
            if (!rough[seed] || label[seed] != 0) continue
            // Labels start at 1 because 0 in label means unvisited.
            val lab = ++nextLabel
            var count = 0
            var sx = 0.0
            var sy = 0.0
            var top = 0
            stack[top++] = seed
            label[seed] = lab
            while (top > 0) {
                val i = stack[--top]
                count++
                val x = i % side
                val y = i / side
                sx += x; sy += y
                if (x > 0 && rough[i - 1] && label[i - 1] == 0) { label[i - 1] = lab; stack[top++] = i - 1 }
                if (x < side - 1 && rough[i + 1] && label[i + 1] == 0) { label[i + 1] = lab; stack[top++] = i + 1 }
                if (y > 0 && rough[i - side] && label[i - side] == 0) { label[i - side] = lab; stack[top++] = i - side }
                if (y < side - 1 && rough[i + side] && label[i + side] == 0) { label[i + side] = lab; stack[top++] = i + side }
            }
            val radial = hypot(sx / count - cq, sy / count - cq) / side
            // The center factor runs from 1.0 at the middle down to 0.1 at the floor. On a 101
            // grid, a corner centroid has radial 70.7/101 ≈ 0.70, which clamps to 0.9, so a
            // 1000-pixel corner blob scores 100 and loses to a 200-pixel centered blob.
            val score = count * (1.0 - min(radial * 1.6, 0.9))
            if (score > bestScore) { bestScore = score; best = lab; }
        }
        if (best == 0) return null // no component above the threshold
        val m = FloatArray(d.size) { if (label[it] == best) 1f else 0f }
        return finish(m, side)
    }

    /**
     * Refine a binary mask: fill pinholes, cut dust specks, soften the silhouette.
     * Null if the result covers less than 1% or more than 97% of the grid.
     */
    fun finish(m: FloatArray, side: Int): FloatArray? {
        // Pinhole fill: background pixels not connected to the frame border.
        val visited = BooleanArray(m.size)
        val stack = IntArray(m.size)
        var top = 0
        fun seed(i: Int) { if (m[i] < 0.5f && !visited[i]) { visited[i] = true; stack[top++] = i } }
        for (x in 0 until side) { seed(x); seed((side - 1) * side + x); seed(x * side); seed(x * side + side - 1) }
        while (top > 0) {
            val i = stack[--top]
            val x = i % side; val y = i / side
            if (x > 0) seed(i - 1); if (x < side - 1) seed(i + 1)
            if (y > 0) seed(i - side); if (y < side - 1) seed(i + side)
        }
        // Anything the border flood did not reach becomes subject, so enclosed holes are filled. A
        // mask with no background pixel on the border fills completely and then fails the 97%
        // check.
        val filled = FloatArray(m.size) { if (visited[it]) 0f else 1f }
        var eroded = erode(filled, side)
        // Erosion followed by dilation with the cross element removes strands one pixel wide.
        // Thicker shapes keep their size except at sharp corners.
        eroded = dilate(eroded, side) // blobs thinner than the cross-shaped element vanish
        val kept = eroded.count { it >= 0.5f }
        if (kept < m.size / 100 || kept > m.size * 97 / 100) return null
        return eroded
    }

    /** Otsu's threshold over [0..1] data, returned back in that range. */
    fun otsu(d: FloatArray): Float {
        val bins = 64
        val hist = IntArray(bins)
        for (v in d) hist[(v * (bins - 1)).roundToInt().coerceIn(0, bins - 1)]++
        val total = d.size.toDouble()
        var sumAll = 0.0
        for (i in 0 until bins) sumAll += i * hist[i].toDouble()
        var sumB = 0.0
        var wB = 0.0
        var best = -1.0
        // This level is kept only when no split is ever scored, which happens when all values land
        // in one bin. A flat 0.5 relief from normalize falls in bin 32, so the threshold of
        // 32.5/63 ≈ 0.516 leaves nothing above it and auto returns null.
        var level = bins / 2
        for (t in 0 until bins) {
            wB += hist[t]
            if (wB == 0.0) continue
            val wF = total - wB
            if (wF == 0.0) break
            sumB += t * hist[t].toDouble()
            val mB = sumB / wB
            val mF = (sumAll - sumB) / wF
            val between = wB * wF * (mB - mF) * (mB - mF)
            if (between > best) { best = between; level = t }
        }
        // The threshold sits halfway between bin centers: level 31 gives 31.5/63 = 0.5. The caller
        // keeps only values strictly above it, so bin 31 counts as background.
        return (level + 0.5f) / (bins - 1f)
    }

    /**
     * Manual tap-to-isolate: seed at a priority point and grow to 4-connected
     * pixels whose relief is close to the seed's (5×5 median neighborhood, ±[tol]).
     */
    fun pick(d: FloatArray, side: Int, u: Float, v: Float, tol: Float = 0.16f): FloatArray? {
        val cx = (u * (side - 1)).roundToInt().coerceIn(0, side - 1)
        val cy = (v * (side - 1)).roundToInt().coerceIn(0, side - 1)
        val seedIdx = cy * side + cx
        // Median of the 5×5 around the seed = the reference level.
        val tmp = ArrayList<Float>(25)
        for (oy in -2..2) for (ox in -2..2) {
            val x = (cx + ox).coerceIn(0, side - 1)
            val y = (cy + oy).coerceIn(0, side - 1)
            tmp += d[y * side + x]
        }
        tmp.sort()
        // Index 12 of the 25 sorted samples is the median.
        val level = tmp[tmp.size / 2]
        val included = BooleanArray(d.size)
        val queue = IntArray(d.size)
        var top = 0
        fun tryAdd(from: Int, i: Int) {
            // near the seed level and one continuous surface, no cliffs
            if (!included[i] && abs(d[i] - level) <= tol && abs(d[i] - d[from]) <= 0.06f) {
                included[i] = true; queue[top++] = i
            }
        }
        // The seed pixel is included even if its own value is outside tol of the 5×5 median.
        queue[top++] = seedIdx; included[seedIdx] = true
        var head = 0
        while (head < top) {
            val i = queue[head++]
            val x = i % side; val y = i / side
            if (x > 0) tryAdd(i, i - 1); if (x < side - 1) tryAdd(i, i + 1)
            if (y > 0) tryAdd(i, i - side); if (y < side - 1) tryAdd(i, i + side)
        }
        val grown = top
        // The region must cover at least 0.5% of the grid, for example 328 pixels on a 256² grid.
        if (grown < d.size / 200) return null // region too small
        val m = FloatArray(d.size) { if (included[it]) 1f else 0f }
        return finish(m, side)
    }

    private fun erode(m: FloatArray, side: Int): FloatArray {
        val out = FloatArray(m.size)
        for (i in m.indices) {
            val x = i % side; val y = i / side
            out[i] = if (m[i] >= 0.5f && (x <= 0 || m[i - 1] >= 0.5f) && (x >= side - 1 || m[i + 1] >= 0.5f)
                && (y <= 0 || m[i - side] >= 0.5f) && (y >= side - 1 || m[i + side] >= 0.5f)) 1f else 0f
        }
        return out
    }

    private fun dilate(m: FloatArray, side: Int): FloatArray {
        val out = FloatArray(m.size)
        for (i in m.indices) {
            val x = i % side; val y = i / side
            out[i] = if (m[i] >= 0.5f || (x > 0 && m[i - 1] >= 0.5f) || (x < side - 1 && m[i + 1] >= 0.5f)
                || (y > 0 && m[i - side] >= 0.5f) || (y < side - 1 && m[i + side] >= 0.5f)) 1f else 0f
        }
        return out
    }

    /** 3×3 box blur, repeated [passes] times, for a soft matte edge. */
    fun feather(m: FloatArray, side: Int, passes: Int = 2): FloatArray {
        var cur = m
        repeat(passes) {
            val next = FloatArray(cur.size)
            for (y in 0 until side) for (x in 0 until side) {
                var sum = 0f
                for (dy in -1..1) for (dx in -1..1) {
                    val sx = (x + dx).coerceIn(0, side - 1)
                    val sy = (y + dy).coerceIn(0, side - 1)
                    sum += cur[sy * side + sx]
                }
                // Clamped taps still count nine values, so a constant matte stays constant at the
                // border.
                next[y * side + x] = sum / 9f
            }
            cur = next
        }
        return cur
    }

    /**
     * Don't-make-it-3D: everything the matte cuts away is flattened to one depth
     * value, the lowest depth inside the matte.
     */
    fun flattenOutside(d: FloatArray, mask: FloatArray): FloatArray {
        // Starting at 1 assumes a [0..1] relief. An empty mask flattens everything to 1.
        var floor = 1f
        for (i in d.indices) if (mask[i] >= 0.5f) floor = min(floor, d[i])
        return FloatArray(d.size) { if (mask[it] >= 0.5f) d[it] else floor }
    }

    /** Bilinear sample of a [side]² grid at normalized (u, v) in [0..1]. */
    fun sample(m: FloatArray, side: Int, u: Float, v: Float): Float {
        val fx = (u * (side - 1)).coerceIn(0f, (side - 1).toFloat())
        val fy = (v * (side - 1)).coerceIn(0f, (side - 1).toFloat())
        val x0 = fx.toInt(); val y0 = fy.toInt()
        // On the last row or column the sample clamps to the same pixel, and tx or ty adds nothing
        // there.
        val x1 = (x0 + 1).coerceAtMost(side - 1); val y1 = (y0 + 1).coerceAtMost(side - 1)
        val tx = fx - x0; val ty = fy - y0
        val a = m[y0 * side + x0] + (m[y0 * side + x1] - m[y0 * side + x0]) * tx
        val b = m[y1 * side + x0] + (m[y1 * side + x1] - m[y1 * side + x0]) * tx
        return a + (b - a) * ty
    }

    /** Source-texture cutout matching the mesh grid sampling: alpha scaled by the matte. */
    fun cutout(px: IntArray, w: Int, h: Int, mask: FloatArray, side: Int): IntArray {
        val out = IntArray(px.size)
        for (i in px.indices) {
            val x = i % w; val y = i / w
            // The mask is sampled at texel centers: with w = 4, the columns map to u = 0.125,
            // 0.375, 0.625 and 0.875.
            val u = (x + 0.5f) / w; val v = (y + 0.5f) / h
            val keep = sample(mask, side, u, v).coerceIn(0f, 1f)
            // Alpha only ever shrinks, because keep is clamped to [0..1], and the RGB bits pass
            // through unchanged.
            val a = (((px[i] ushr 24) and 0xFF) * keep).roundToInt()
            out[i] = (a shl 24) or (px[i] and 0x00FFFFFF)
        }
        return out
    }

    /**
     * Isolated photo relief as an OBJ (+ the MTL naming [texName]): an [n]×[n]
     * grid, depth on the third axis, masked-out or steep triangles skipped.
     */
    fun obj(
        d: FloatArray,
        side: Int,
        aspect: Float,
        mask: FloatArray?,
        name: String,
        texName: String,
        n: Int = 256,
        amp: Float = 0.42f,
    ): Pair<String, String> {
        val sb = StringBuilder(n * n * 48)
        sb.append("# NxT PrO photo hologram\n")
        sb.append("mtllib $name.mtl\n")
        sb.append("o $name\n")
        val sx = if (aspect >= 1f) 1f else aspect
        // The longer image side spans [-1, 1]. At aspect 2, x covers ±1 and y covers ±0.5.
        val sy = if (aspect >= 1f) 1f / aspect else 1f
        val heights = FloatArray(n * n)
        val valid = BooleanArray(n * n)
        for (py in 0 until n) for (px in 0 until n) {
            val u = px / (n - 1f); val v = py / (n - 1f)
            val depth = sample(d, side, u, v)
            heights[py * n + px] = depth
            valid[py * n + px] = mask == null || sample(mask, side, u, v) >= 0.5f
            val x = (u * 2f - 1f) * sx
            // Image row 0 becomes the top (+y), matching the flipped vt below.
            val y = (1f - v * 2f) * sy
            // A depth of 0.35 maps to z = 0, so with amp 0.42 the relief spans roughly -0.147 to
            // 0.273.
            val z = (depth - 0.35f) * amp
            sb.append("v ").append(f(x)).append(' ').append(f(y)).append(' ').append(f(z)).append('\n')
        }
        for (py in 0 until n) for (px in 0 until n) {
            sb.append("vt ").append(f(px / (n - 1f))).append(' ').append(f(1f - py / (n - 1f))).append('\n')
        }
        sb.append("usemtl photo\n")
        // A triangle is kept only if all corners are inside the matte and no edge jumps in depth.
        fun ok(i0: Int, i1: Int, i2: Int): Boolean =
            valid[i0] && valid[i1] && valid[i2]
                    && abs(heights[i0] - heights[i1]) <= JUMP && abs(heights[i1] - heights[i2]) <= JUMP
                    && abs(heights[i0] - heights[i2]) <= JUMP
        // OBJ indices are 1-based.
        fun face(i0: Int, i1: Int, i2: Int) {
            // Vertices and texture coordinates are written in the same order, so index i names
            // both.
            if (ok(i0, i1, i2)) sb.append("f ${i0 + 1}/${i0 + 1} ${i1 + 1}/${i1 + 1} ${i2 + 1}/${i2 + 1}\n")
        }
        for (py in 0 until n - 1) for (px in 0 until n - 1) {
            val i = py * n + px
            val right = i + 1
            val down = i + n
            // Both triangles of a cell keep the same winding, so neighboring faces point the same
            // way.
            face(i, down, right)
            face(right, down, down + 1)
        }
        val mtl = "newmtl photo\nKa 1 1 1\nKd 1 1 1\nKs 0 0 0\nd 1\nillum 1\nmap_Kd $texName\n"
        return sb.toString() to mtl
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale, since OBJ readers
     * expect it.
     */
    private fun f(v: Float): String = "%.5f".format(Locale.US, v)
}
