package com.norletia.pro.ui.components

import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.home.HomeLayouts
import com.norletia.pro.livetv.LiveTvUi
import com.norletia.pro.radio.RadioUi
import com.norletia.pro.smart.HabitUi
import com.norletia.pro.ui.theme.WorldStyles
import com.norletia.pro.vpn.VpnUi

/**
 * يجمع حالة فتح كل النوافذ والطبقات، ويُغلقها معاً حتى لا تتراكم فوق بعضها.
 */
object MenuStack {
    fun anyOpen(): Boolean =
        MenuWindows.route != null || WorldStyles.galleryOpen || VpnUi.open ||
        LiveTvUi.open || RadioUi.open || FileDrop.open || HomeLayouts.pickerOpen ||
        HabitUi.manager
    /**
     * MenuWindows.close only clears route and does not call back here, so there is no recursion.
     */
    fun closeAll() {
        MenuWindows.close()
        WorldStyles.galleryOpen = false
        VpnUi.open = false
        LiveTvUi.open = false
        RadioUi.open = false
        FileDrop.open = false
        HomeLayouts.pickerOpen = false
        HabitUi.manager = false
    }
    /** نقل نظيف: يُغلق الكل أولاً ثم يفتح الجديد. */
    fun launch(openIt: () -> Unit) {
        // Closing must come first, because running openIt before closeAll would shut the new
        // window at once.
        closeAll()
        openIt()
    }
    /** العودة للقائمة: يُغلق كل ما هو مفتوح. */
    fun backToMenu() {
        closeAll()
    }
}
