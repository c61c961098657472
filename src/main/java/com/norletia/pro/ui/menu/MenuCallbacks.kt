package com.norletia.pro.ui.menu

/**
 * صندوق نداءات المنيو. الافتراضي لا يفعل شيئاً.
 */
class MenuCallbacks {
    /** السجلّ. */
    var onHistory: () -> Unit = {}
    /**
     * Every hook defaults to a no-op, so calling one before it is assigned does nothing.
     */
    var onSettings: () -> Unit = {}
    var onDownloads: () -> Unit = {}
    /** الإشارات المرجعية. */
    var onBookmarks: () -> Unit = {}
    /** المترجم. */
    var onTranslator: () -> Unit = {}
    /** قارئ الصوت. */
    var onTts: () -> Unit = {}
    /** مشاركة — تستقبل نصّين. */
    var onShare: (title: String, url: String) -> Unit = { _, _ -> }
    /** إغلاق التطبيق. */
    var onCloseApp: () -> Unit = {}
}
