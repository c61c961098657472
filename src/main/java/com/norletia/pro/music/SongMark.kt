/*
 * Holds one bookmark as a position in milliseconds plus a free-text note.
 */
package com.norletia.pro.music

data class SongMark(val ms: Long, val note: String)
