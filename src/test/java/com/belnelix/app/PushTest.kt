/*
 * Push: a new FCM token reaching PuccaMessagingService registers the device with
 * the panel; a received message shows the announcement notification, raises the last-notified id
 * and reloads home; its tap starts MainActivity, which opens the Announcements screen. Firebase is
 * set up from a config's firebase block and again from its cache at the next start; with no
 * network to Google the token request ends (null) and the background check goes on.
 */
package com.belnelix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belnelix.app.core.AnnouncementWorker
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.FirebaseConfig
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.PuccaMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager

class PushTest : AppTest() {
    @After
    fun dropFirebase() = FirebaseApp.getApps(app).forEach { it.delete() }

    @Test
    fun newTokenRegistersTheDevice() {
        // Signed in before notifications were allowed: nothing is registered yet.
        runBlocking { graph.session.login("ayse", "mesai123") }
        assertTrue(server.devices.isEmpty())
        // Allowed later in the system settings; the app re-reads the status when it comes back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        graph.push.refreshStatus()

        messagingService().onNewToken("fcm-token-1")

        until { server.devices.isNotEmpty() }
        assertEquals(1, server.devices.getValue(Prefs.installationId).userId)
        assertEquals("fcm-token-1", Prefs.fcmToken)
    }

    @Test
    fun messageShowsNotificationWhoseTapOpensAnnouncements() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { graph.session.login("ayse", "mesai123") }
        val service = messagingService()

        service.onMessageReceived(message("announcementId" to "5", "title" to "Vardiya değişikliği", "body" to "Pazartesi 10:00"))
        assertEquals(5, Prefs.lastNotifiedAnnouncementId)
        until { graph.home.data != null }
        val shown = notifications().getNotification(5)
        assertEquals("Vardiya değişikliği", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Pazartesi 10:00", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The notification payload wins over data keys; a lower id leaves the high-water mark.
        service.onMessageReceived(
            message("announcementId" to "2", "title" to "veri", "gcm.n.e" to "1", "gcm.n.title" to "Stok sayımı", "gcm.n.body" to "Cumartesi")
        )
        assertEquals("Stok sayımı", notifications().getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // With neither, the title is the app's name.
        service.onMessageReceived(message("announcementId" to "1"))
        assertEquals("Pucca GSM", notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(5, Prefs.lastNotifiedAnnouncementId)

        // The tap: the notification's own intent starts the app.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("5", tap.getStringExtra("announcementId"))
        ActivityScenario.launch<MainActivity>(tap)
        compose.mainClock.advanceTimeBy(2_500)
        waitFor("Tümünü Oku")
        assertEquals(5, graph.push.openedAnnouncementId)
    }

    @Test
    fun firebaseFromConfigAndCacheWithoutGoogleGoesOnWithBackgroundCheck() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        graph.push.applyFirebase(firebase)
        assertEquals("demo-pucca", FirebaseApp.getInstance().options.projectId)

        // The token request fails without Google; the registration goes on without a token.
        val started = System.currentTimeMillis()
        graph.scope.launch { graph.session.login("ayse", "mesai123") }
        until(12_000) { server.devices.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - started < 11_000)
        assertNull(server.devices.getValue(Prefs.installationId).fcmToken)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnnouncementWorker.NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

        // Next start: the stored block brings Firebase up again.
        FirebaseApp.getApps(app).forEach { it.delete() }
        AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppGraph.ensure(app)
        assertEquals("demo-pucca", FirebaseApp.getInstance().options.projectId)
    }

    /** Waits (real time) for [done] while letting work posted to the main thread run. */
    private fun until(ms: Long = 10_000, done: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private val firebase = FirebaseConfig(
        apiKey = "AIzaSyTestKeyTestKeyTestKeyTestKey12345", appId = "1:100000000001:android:0a1b2c3d4e5f6a7b",
        projectId = "demo-pucca", senderId = "100000000001",
    )

    private fun messagingService() = Robolectric.buildService(PuccaMessagingService::class.java).create().get()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("100000000001@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun notifications(): ShadowNotificationManager =
        shadowOf(app.getSystemService(NotificationManager::class.java))
}
