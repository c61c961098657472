/*
 * Suspends on Repo.load with its default arguments; the swipe refresh passes true instead.
 */
package com.norletia.pro.aviantv

suspend fun loadRepoDefault() { Repo.load() }
