/*
 * Defines one value per drag action, plus NONE for no action.
 */
package com.norletia.pro.media

enum class DragMode { NONE, VOLUME, BRIGHTNESS, SEEK }
