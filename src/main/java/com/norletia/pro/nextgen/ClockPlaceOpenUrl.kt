/*
 * Stateless callback that forwards each url to PlaceUi.onOpenUrl when invoked.
 */
package com.norletia.pro.nextgen

import com.norletia.pro.place.PlaceUi

private object ClockPlaceOpenUrl : (String) -> Unit {
    override fun invoke(url: String) {
        PlaceUi.onOpenUrl.invoke((url))
    }
}
