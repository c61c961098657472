/*
 * Evaluates the additive level of an expression, moving the shared cursor i through s.
 */
package com.norletia.pro.mirror

import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class EvalExprAction(private val s: String, private val i: IntRef, private val expr: ObjectRef<() -> Double>) : () -> Double {
    /** Parses a sum: terms joined by + and -. */
    override fun invoke(): Double {
        var r = DexActivity.evalExprTerm(s, i, expr)
        while (DexActivity.evalExprPeek(i, s) == '+' || DexActivity.evalExprPeek(i, s) == '-') {
            // Reads the operator, moves past it, and combines terms left to right, so terms 8, 3
            // and 2 in 8-3-2 give 3.
            val op = s[i.element++]
            val r2 = DexActivity.evalExprTerm(s, i, expr)
            r = if (op == '+') r + r2 else r - r2
        }
        return r
    }
}
