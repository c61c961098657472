package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

/** يقبل أرقاماً فقط ولا يزيد عن 8 خانات. نظام استقبال إدخال PIN الرقمي. */
class PinDigitsFilter(private val pinDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        // Rejected edits keep the last valid value: "12a" or nine digits changes nothing. Empty
        // input is accepted.
        if (v.length <= 8 && v.all { it.isDigit() }) pinDelegate.value = v
    }
}
