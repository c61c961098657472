/*
 * Looks up the city text on the IO dispatcher inside a coroutine in scope. It then either shows an
 * error in msg or passes the encoded result to NextGen.updateWeather and dismisses.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class FindCityAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val city: MutableState<String>,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            // Any geocoding failure is treated as "not found".
            val p = withContext(Dispatchers.IO) { runCatching { Weather.geocode(city.value) }.getOrNull() }
            // Reset on both outcomes so the busy label reverts.
            busy.value = false
            if (p == null) msg.value = "City not found (or offline)."
            else {
                // onDismiss runs only after a successful lookup; on failure the dialog stays open
                // showing msg.
                NextGen.updateWeather(true, p.encode())
                onDismiss.invoke()
            }
        }
    }
}
