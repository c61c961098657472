package com.norletia.pro.shop

/**
 * Owner banner config — promo banner settings with bundled defaults.
 */
data class OwnerBannerConfig(
    val enabled: Boolean = true,
    val imageUrl: String = "",
    val linkUrl: String = "",
    val title: String = "NxT PrO",
    val subtitle: String = "Owner banner — configure via Norletia Pro Control",
    val remoteUrl: String = "",  // optional: where to fetch JSON from
    val mediaType: String = "image",   // "image" or "video"
    val mediaUrl: String = "",          // image src OR video URL (falls back to imageUrl for images)
    val posterUrl: String = "",         // poster image for videos
) {
    companion object {
        const val DEFAULT_REMOTE_URL = ""
    }
    val isVideo get() = mediaType.equals("video", true) && mediaUrl.startsWith("http")
    val image get() = if (mediaType.equals("video", true)) posterUrl else mediaUrl.ifBlank { imageUrl }
}
