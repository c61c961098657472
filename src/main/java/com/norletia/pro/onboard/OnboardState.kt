/*
 * Compose-observable flag recording whether onboarding has finished; starts false each process.
 */
package com.norletia.pro.onboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object OnboardState {
    var finished by mutableStateOf(false)
}
