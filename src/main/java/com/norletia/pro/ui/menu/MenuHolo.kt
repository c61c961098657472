package com.norletia.pro.ui.menu

/**
 * قرار حالة المنيو — تحوّلات الرفع/الفتح/الإعادة كدالة نقيّة لا تلمس Compose.
 * [lifted] يحمل هوية البطاقة المرفوعة، أو null إن لم يُرفَع شيء.
 */
object MenuHolo {
    enum class Act { LIFT, OPEN, RESTORE, NONE }

    /**
     * target is the label the act applies to; it is null only for NONE.
     */
    data class Step(val lifted: String?, val act: Act, val target: String?)

    const val AUTO_OPEN_MS = 180L

    /** الضغط المطوّل يفتح [label] مباشرة أياً كانت البطاقة المرفوعة. */
    fun longPress(lifted: String?, label: String): Step = Step(null, Act.OPEN, label)

    /** نقرة: بلا رفع تُرفَع [label]، وعلى المرفوعة نفسها تُفتَح، وعلى غيرها تُعاد المرفوعة. */
    fun tap(lifted: String?, label: String): Step = when {
        lifted == null -> Step(label, Act.LIFT, label)
        // A second tap on the same label opens it and resets lifted to null.
        lifted == label -> Step(null, Act.OPEN, label)
        else -> Step(null, Act.RESTORE, lifted)
    }

    /** ضغط خارج البطاقة: يُعيد المرفوعة إن وُجدت، وإلا لا شيء. */
    fun outside(lifted: String?): Step =
        if (lifted == null) Step(null, Act.NONE, null) else Step(null, Act.RESTORE, lifted)

    /**
     * Back is handled exactly like an outside press.
     */
    fun back(lifted: String?): Step = outside(lifted)
}
