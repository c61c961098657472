/*
 * Brings MainActivity back to the front for each unfloat request newer than the shared seen value,
 * but only while the activity is in picture-in-picture.
 */
package com.norletia.pro

import android.content.Intent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PipExitCollector(
    private val seen: Ref.LongRef,
    private val activity: MainActivity,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value <= seen.element) return
        seen.element = value
        if (activity.isInPictureInPictureMode) {
            runCatching {
                // These flags bring the existing MainActivity forward instead of launching another
                // instance, and runCatching swallows any launch failure.
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                )
            }
        }
    }
}
