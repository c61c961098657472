/*
 * Keeps a running sum; add and subtract set hasValue, which only clear resets along with the sum.
 */
package com.norletia.pro.calc

/** M+ / M- / MR / MC accumulator. */
class CalcMemory {
    var value = 0.0; private set
    var hasValue = false; private set
    fun clear() { value = 0.0; hasValue = false }
    fun add(v: Double) { value += v; hasValue = true }
    fun subtract(v: Double) { value -= v; hasValue = true }
    fun recall() = value
}
