/*
 * Evaluates calculator input by recursive descent and formats results for display. evaluate
 * normalizes the text into s, resets the cursor i and calls parseExpr. Each level (sums, products,
 * signs, powers, percent, atoms) calls the next tighter one, and all of them advance the same s
 * and i, so every parse must start from evaluate.
 */
package com.norletia.pro.calc

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class CalcEngine(var degrees: Boolean = true) {
    class CalcError(msg: String) : Exception(msg)

    private var s = ""
    private var i = 0

    /**
     * Turns any evaluation error into null, so callers get either display text or nothing.
     */
    fun tryFormat(expr: String): String? = try { format(evaluate(expr)) } catch (e: Exception) { null }


    fun evaluate(expr: String): Double {
        s = normalize(expr)
        i = 0
        if (s.isBlank()) throw CalcError("Empty")
        val r = parseExpr()
        skip()
        if (i < s.length) throw CalcError("Unexpected '${s[i]}'")
        // Rejects results that are not finite: 10^400 gives Infinity and reports Overflow, while
        // (-8)^0.5 gives NaN.
        if (r.isNaN() || r.isInfinite()) throw CalcError(if (r.isInfinite()) "Overflow" else "Invalid input")
        return r
    }

    /**
     * Maps display symbols to the characters the parser reads; √ becomes r, which parseAtom treats
     * as a square root prefix, and spaces and commas are dropped.
     */
    private fun normalize(e: String) = e
        .replace('×', '*').replace('÷', '/').replace('−', '-')
        .replace("π", "pi").replace('√', 'r').replace(" ", "").replace(",", "")

    private fun skip() { while (i < s.length && s[i] == ' ') i++ }
    private fun peek(): Char? { return if (i < s.length) s[i] else null }


    private fun parseExpr(): Double {
        var v = parseTerm()
        while (true) {
            when (peek()) { '+' -> { i++; v += parseTerm() }
                            '-' -> { i++; v -= parseTerm() }
                             else -> return v }
        }
    }
    /**
     * Handles * and /, rejecting a zero divisor. Implicit multiplication applies only when a
     * bracket or letter follows, so 2(3) is 6, but (2)3 stops here and evaluate reports the 3 as
     * unexpected.
     */
    private fun parseTerm(): Double {
        var v = parseFactor()
        while (true) {
            val c = peek()
            when (c) {
                '*' -> { i++; v *= parseFactor() }
                '/' -> { i++; val d = parseFactor(); if (d == 0.0) throw CalcError("Cannot divide by zero"); v /= d }
                else -> if (c == '(' || c?.isLetter() == true || c == 'r') { v *= parseFactor() } else return v   // implicit ×:  2(3), 2sin30, 2π
            }
        }
    }
    /**
     * Signs bind looser than ^, so -2^2 negates parsePower's 4 and gives -4.
     */
    private fun parseFactor(): Double = when (peek()) {
        '-' -> { i++; -parseFactor() }
        '+' -> { i++; parseFactor() }
        else -> parsePower()
    }
    private fun parsePower(): Double {
        val v = parsePostfix()
        // The exponent goes back through parseFactor, so 2^3^2 is 2^9 = 512 and 2^-1 is 0.5.
        if (peek() == '^') { i++; return v.pow(parseFactor()) }   // right-assoc, allows -2^2
        return v
    }
    private fun parsePostfix(): Double {
        var v = parseAtom()
        // Each % divides by 100, so 200*10% is 20.
        while (peek() == '%') { i++; v /= 100 }
        return v
    }
    private fun parseAtom(): Double {
        val c = peek() ?: throw CalcError("Incomplete expression")
        if (c == '(') {
            i++; val v = parseExpr()
            // A missing final bracket is accepted, so (2+3 gives 5; only another character in its
            // place is an error.
            if (peek() == ')') i++ else if (i < s.length) throw CalcError("Missing )")
            return v
        }
        if (c == 'r') { i++; val a = parseFactor(); if (a < 0) throw CalcError("Invalid input"); return sqrt(a) }
        // Digits and dots are read greedily, so 1.2.3 fails as a bad number; uppercase E starts an
        // exponent, while lowercase e is the constant.
        if (c.isDigit() || c == '.') {
            val st = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            if (i < s.length && s[i] == 'E') {                      // exponent:  5E2  2E-3
                i++
                if (peek() == '-') i++ else if (peek() == '+') i++
                while (i < s.length && s[i].isDigit()) i++
            }
            return s.substring(st, i).toDoubleOrNull() ?: throw CalcError("Bad number")
        }
        if (c.isLetter()) {
            val st = i
            // Letters are read as one name, so pisin30 is unknown. In degree mode tan rejects 90,
            // 270 and -90, where (a-90)%180 is zero.
            while (i < s.length && s[i].isLetter()) i++
            when (val f = s.substring(st, i).lowercase()) {
                "pi" -> return PI
                "e" -> return kotlin.math.E                         // constant e
                "sin" -> return sin(toRad(parseFactor()))
                "cos" -> return cos(toRad(parseFactor()))
                "tan" -> { val a = parseFactor(); if (degrees && ((a - 90) % 180 == 0.0)) throw CalcError("Invalid input"); return tan(toRad(a)) }
                "log" -> { val a = parseFactor(); if (a <= 0) throw CalcError("Invalid input"); return log10(a) }
                "ln"  -> { val a = parseFactor(); if (a <= 0) throw CalcError("Invalid input"); return ln(a) }
                "sqrt" -> { val a = parseFactor(); if (a < 0) throw CalcError("Invalid input"); return sqrt(a) }
                else -> throw CalcError("Unknown '$f'")
            }
        }
        throw CalcError("Unexpected '$c'")
    }
    private fun toRad(a: Double) = if (degrees) Math.toRadians(a) else a

    companion object {
        /**
         * Snaps values within 1e-12 of zero to 0 and prints whole numbers below 1e15 as integers.
         * Anything else is rounded to 10 significant digits: 1/3 shows 0.3333333333, and 1e15
         * shows 1E+15.
         */
        fun format(v: Double): String {
            var x = v
            if (abs(x) < 1e-12) x = 0.0
            if (x == floor(x) && abs(x) < 1e15) return x.toLong().toString()
            val bd = BigDecimal(x).round(MathContext(10)).stripTrailingZeros()
            return if (abs(x) >= 1e15 || abs(x) < 1e-6) bd.toString() else bd.toPlainString()
        }
    }
}
