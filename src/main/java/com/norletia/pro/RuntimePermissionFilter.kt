/*
 * Ignores the permission name passed in and returns false every time.
 */
package com.norletia.pro

/** Rejects every permission. */
internal object RuntimePermissionFilter : (String) -> Boolean {
    override fun invoke(it: String) = false
}
