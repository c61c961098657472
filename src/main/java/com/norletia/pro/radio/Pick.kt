/*
 * Declares seven fixed constants, visible only within this module and carrying no extra data.
 */
package com.norletia.pro.radio

internal enum class Pick { COUNTRY, STATE, REGION, LANGUAGE, TAG, SORT, BITRATE }
