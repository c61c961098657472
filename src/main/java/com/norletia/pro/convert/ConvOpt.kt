package com.norletia.pro.convert

/** One job's options, straight from the sheet. */
data class ConvOpt(val format: String = ORIGINAL, val quality: String = ORIGINAL,
                   val compress: Boolean = false) {
    // Format/quality/compress left at Original/false = passthrough, nothing to encode.
    val original: Boolean get() = (format == ORIGINAL || format.isBlank()) &&
            (quality == ORIGINAL || quality.isBlank()) && !compress
    /**
     * The original check compares with this exact, case-sensitive value and also treats a blank
     * value as Original.
     */
    companion object { const val ORIGINAL = "Original" }
}
