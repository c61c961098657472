/*
 * Wraps a finish callback as a function object, so invoking it runs finish.
 */
package com.norletia.pro.intro

private class FinishAction(private val finish: () -> Unit) : () -> Unit {
                    override fun invoke() = finish()
                }
