package com.norletia.pro.account

import com.norletia.pro.license.PlayLinks
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and shows them via [Push.show]. Title and body come
 * from the notification payload, falling back to the `title` / `body` data
 * keys; an optional `url` data key is passed through [PlayLinks.safe].
 */
class NorletiaPushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val n = message.notification
        // Notification fields win over the data keys. A missing title becomes a fixed string and a
        // missing body becomes empty. Blank output from PlayLinks.safe becomes a null url.
        Push.show(
            ctx = this,
            title = n?.title ?: message.data["title"] ?: "NxT PrO",
            body = n?.body ?: message.data["body"] ?: "",
            url = PlayLinks.safe(message.data["url"] ?: "").ifBlank { null },
        )
    }

    /** Nothing to do with a fresh token. */
    override fun onNewToken(token: String) {}
}
