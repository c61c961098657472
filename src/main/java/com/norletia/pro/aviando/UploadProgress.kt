/*
 * Reports phone-to-PC upload progress by writing a labeled line into the shared job state.
 */
package com.norletia.pro.aviando

import androidx.compose.runtime.MutableState

internal class UploadProgress(
    private val jobState: MutableState<String>,
) : (Long, Long) -> Unit {
                override fun invoke(done: Long, total: Long) {
                    // Each call replaces the job text; the done and total byte counts are
                    // formatted by pct.
                    setJob(
                        jobState,
                        "\u2b06 Phone \u2192 PC  " + pct(
                            done,
                            total
                        )
                    )
                }
            }
