/*
 * Returns the activity's view-model store, read when invoked rather than at construction.
 */
package com.norletia.pro

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreGetter(private val activity: ComponentActivity) : (() -> ViewModelStore) {
    override fun invoke() = activity.viewModelStore
}
