package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.diagnostics.SafeEntry
import com.norletia.pro.license.Usage
import java.util.concurrent.CancellationException

/** Нажатие на результат поиска. */
internal class ResultClickAction(
    private val r: Triple<ImageVector, String, () -> Unit>,
    private val query: MutableState<String>,
    private val ctxU: Application,
    private val recent: MutableState<List<String>>,
    private val vm: BrowserViewModel,
) : () -> Unit {
    /**
     * The query is cleared and MenuSearch released before the item runs, and markUsed sits
     * outside the try, so its errors are not caught.
     */
    override fun invoke() {
        query.value = ""
        MenuSearch.release()
        // запоминаем пункт в недавних
        markUsed(ctxU, recent, r.second)
        // безопасный запуск действия: ошибка показывается тостом
        val second = r.second
        val toast = ShowToastAction(vm)
        try {
            // The hit is recorded before the action runs, so failing actions are still counted.
            Usage.hit(SafeEntry.appContext, second)
            r.third()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SafeEntry.failed(second, e, toast)
        }
    }
}
