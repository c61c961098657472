/*
 * Lists the six lifecycle states a download item can hold.
 */
package com.norletia.pro.downloads

enum class DlStatus { QUEUED, RUNNING, PAUSED, FAILED, COMPLETED, CANCELED }
