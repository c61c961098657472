/*
 * An action that does nothing when invoked and returns Unit.
 */
package com.norletia.pro.search

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
