/*
 * PushManager's rules: the device is registered and AnnouncementWorker scheduled only
 * while signed in with notifications allowed by the system and kept on by the user; turning them
 * off cancels the work and unregisters the device, turning them on again restores both; without
 * permission a message shows nothing, and a token arriving while signed out registers nothing.
 */
package com.belnelix.app

import android.Manifest
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belnelix.app.core.AnnouncementWorker
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.PuccaMessagingService
import com.belnelix.app.core.PushManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushRulesTest : AppTest() {
    @Test
    fun withoutPermissionNothingIsRegisteredOrShown() {
        runBlocking { graph.session.login("ayse", "mesai123") }
        assertEquals(PushManager.Status.NotDetermined, graph.push.status)
        assertTrue(server.devices.isEmpty())
        assertEquals(emptyList<WorkInfo.State>(), workStates())

        service().onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com").setData(mapOf("announcementId" to "7")).build())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(7, Prefs.lastNotifiedAnnouncementId)
    }

    @Test
    fun tokenWhileSignedOutRegistersNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        graph.push.refreshStatus()
        service().onRegistered("fcm-token-2")
        assertEquals("fcm-token-2", Prefs.fcmToken)
        assertTrue(server.devices.isEmpty())
        assertEquals(emptyList<WorkInfo.State>(), workStates())
    }

    @Test
    fun userOptOutStopsAndOptInRestarts() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { graph.session.login("ayse", "mesai123") }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workStates())
        assertTrue(Prefs.installationId in server.devices)

        runBlocking { graph.push.disable() }
        assertEquals(listOf(WorkInfo.State.CANCELLED), workStates())
        assertTrue(server.devices.isEmpty())

        runBlocking { graph.push.enable() }
        assertEquals(WorkInfo.State.ENQUEUED, workStates().last())
        assertTrue(Prefs.installationId in server.devices)
    }

    private fun service() = Robolectric.buildService(PuccaMessagingService::class.java).create().get()

    private fun workStates() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnnouncementWorker.NAME).get().map { it.state }
}
