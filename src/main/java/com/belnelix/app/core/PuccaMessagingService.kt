/*
 * Receives Firebase Cloud Messaging callbacks and routes them into the shared AppGraph. Token
 * updates go to its push component; each incoming message may be shown as an announcement, may
 * raise a stored announcement id, and launches a background home-data refresh.
 */
package com.belnelix.app.core

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

/**
 * FCM entegrasyonu. Bu servis token kaydı, duyuru bildirimini gösterme
 * ve şube verisini canlı tutmak içindir.
 */
class PuccaMessagingService : FirebaseMessagingService() {

    @Deprecated("firebase-messaging 26: onRegistered kullanılır")
    override fun onNewToken(token: String) {
        AppGraph.ensure(applicationContext).push.onNewFcmToken(token)
    }

    /**
     * Handled identically to onNewToken.
     */
    override fun onRegistered(token: String) {
        AppGraph.ensure(applicationContext).push.onNewFcmToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val graph = AppGraph.ensure(applicationContext)
        val data = message.data
        // Notification fields take precedence over data keys; with neither, the title falls back
        // to the app name and the body to empty.
        val title = message.notification?.title ?: data["title"] ?: "Pucca GSM"
        val body = message.notification?.body ?: data["body"] ?: ""
        val announcementId = data["announcementId"]?.toIntOrNull()

        // Push etkinse duyuruyu göster (uygulama açıkken bile).
        if (graph.push.isActive) {
            Notifications.showAnnouncement(applicationContext, announcementId, title, body)
        }
        // Son bildirilen duyuru id'si için yüksek-su işareti.
        if (announcementId != null && announcementId > Prefs.lastNotifiedAnnouncementId) {
            Prefs.lastNotifiedAnnouncementId = announcementId
        }
        // Şube verisini de taze tut (cache geçersiz → oturum açıksa arka planda).
        graph.scope.launch {
            graph.home.invalidate()
            if (graph.session.phase == SessionStore.Phase.SignedIn) graph.home.load(force = true)
        }
    }
}
