/*
 * Background announcement check: signed in with notifications on and no FCM token
 * accepted, PushManager schedules AnnouncementWorker; its first run records a baseline and
 * notifies nothing, later runs notify only new unread announcements (at most five) with their
 * text on one line; a failed fetch retries; sign-out cancels the work.
 */
package com.belnelix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.belnelix.app.core.AnnouncementWorker
import com.belnelix.app.core.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AnnouncementSeed
import stubs.PanelSeed

class AnnouncementWorkerTest : AppTest() {
    // Besides the seed's 1-4 (ayse has read 1 and 4): 5 read by ayse, 6-10 unread, 10 important.
    override fun seed(): PanelSeed = PanelSeed.load().let { s ->
        s.copy(announcements = s.announcements + (5..9).map { id ->
            AnnouncementSeed(id, "Duyuru $id", "Metin $id", readBy = if (id == 5) listOf(1) else emptyList(), minutesAgo = 60L - id)
        } + AnnouncementSeed(10, "Kasa", "Kasa kapanışı\n\n   saat  21:00'de.", important = true, minutesAgo = 1))
    }

    @Before
    fun signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { graph.session.login("ayse", "mesai123") }
    }

    @Test
    fun scheduledWhileSignedInFirstRunIsBaselineSignOutCancels() {
        val wm = WorkManager.getInstance(app)
        val work = wm.getWorkInfosForUniqueWork(AnnouncementWorker.NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // The scheduled work runs once its network constraint is met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(10_000) { Prefs.lastNotifiedAnnouncementId == 10 }
        assertTrue(notifications().allNotifications.isEmpty())

        runBlocking { graph.session.logout() }
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(AnnouncementWorker.NAME).get().single().state)
        assertEquals(-1, Prefs.lastNotifiedAnnouncementId)
    }

    @Test
    fun notifiesOnlyNewUnreadAtMostFiveOnOneLine() {
        Prefs.lastNotifiedAnnouncementId = 2
        assertEquals(ListenableWorker.Result.success(), runWorker())

        // Unread and newer than 2: 3, 6, 7, 8, 9, 10; the newest five are shown, 5 was read.
        assertEquals(listOf(6, 7, 8, 9, 10), (1..10).filter { notifications().getNotification(it) != null })
        val last = notifications().getNotification(10).extras
        assertEquals("Önemli: Kasa", last.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Kasa kapanışı saat 21:00'de.", last.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(10, Prefs.lastNotifiedAnnouncementId)

        // Nothing new: the next run stays silent.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker()
        assertTrue(notifications().allNotifications.isEmpty())
    }

    @Test
    fun unreachablePanelRetriesAndKeepsTheMark() {
        Prefs.lastNotifiedAnnouncementId = 2
        server.stop()
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(2, Prefs.lastNotifiedAnnouncementId)
    }

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<AnnouncementWorker>(app).build().doWork() }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))
}
