/*
 * Supplies the private SharedPreferences file named "tv", fetching it from Repo.app on every call.
 */
package com.norletia.pro.aviantv

import android.content.Context
import android.content.SharedPreferences

private object TvPrefsProvider : () -> SharedPreferences {
    override fun invoke() = Repo.app.getSharedPreferences("tv", Context.MODE_PRIVATE)
}
