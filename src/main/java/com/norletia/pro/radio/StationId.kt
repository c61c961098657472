/*
 * Function object that returns a station's id, widened to Any?.
 */
package com.norletia.pro.radio

internal object StationId : (Radio.Station) -> Any?
{
    override fun invoke(s: Radio.Station): Any? = s.id
}
