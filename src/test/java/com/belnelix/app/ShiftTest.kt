/*
 * The Shift tab: status and paged history from the panel; the QR scanner,
 * which with no camera here asks for the camera permission and shows its unavailable view; the
 * history's pages when a refresh overtakes the load of an older page; and the scanned-value path
 * from its own entry point (AttendanceScan.kt's handle, which the camera's decoder calls): a foreign
 * code is refused before any call, the store's code checks in, with the success overlay's result
 * and a local notification, and a second scan checks out.
 */
package com.belnelix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.setContent
import com.belnelix.app.core.AppTheme
import com.belnelix.app.core.AttendanceStatus
import com.belnelix.app.core.Haptics
import com.belnelix.app.core.PushManager
import com.belnelix.app.core.ScanResult
import com.belnelix.app.feature.AttendanceModel
import com.belnelix.app.feature.ScannerController
import com.belnelix.app.ui.PuccaTheme
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.PanelSeed
import stubs.ShiftSeed

class ShiftTest : AyseUiTest() {
    /** 26 shifts for ayse: more than the first page of 20; the oldest one has times of its own. */
    override fun seed(): PanelSeed = super.seed().let { s ->
        s.copy(shifts = s.shifts + (8L..28L).map { ShiftSeed(1, it, "08:00", "16:00") } + ShiftSeed(1, 40, "07:07", "08:08"))
    }

    private fun status() = runBlocking { graph.api.get<AttendanceStatus>("/attendance/status") }

    @Test
    fun statusAndPagedHistory() {
        signIn()
        tab("Mesai")
        waitFor("Son çıkış: Dün 18:05")
        waitFor("10:00 – ?")
        assertTrue(shows("Çıkış okutulmadı") && shows("Düzenlendi"))
        assertFalse(shows("07:07"))
        tapRow("Daha fazla göster")
        waitFor("07:07 – 08:08")
        assertFalse(shows("Daha fazla göster"))
    }

    @Test
    fun refreshDropsTheOlderPageStillOnTheWay() {
        // Signed in without the screens: their effects, resumed on IO threads under the test's
        // dispatcher, would lay out beside this test's threads.
        runBlocking { graph.session.login("ayse", "mesai123") }
        val model = AttendanceModel()
        runBlocking { model.load(graph.api) }
        // The next page's request is held at the panel while a check-in and a refresh go through.
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        server.beforeReply = { path, query -> if (path.endsWith("/history") && "before" in query) { asked.countDown(); answer.await() } }
        val more = thread { runBlocking { model.loadMore(graph.api) } }
        asked.await()
        runBlocking {
            graph.api.post<ScanResult>("/attendance/scan", buildJsonObject { put("code", "PUCCA-MESAI:KDK-01") })
            model.load(graph.api)
        }
        answer.countDown()
        more.join()
        runBlocking { model.loadMore(graph.api) }
        val fresh = AttendanceModel().apply { runBlocking { load(graph.api); loadMore(graph.api) } }
        assertEquals(27, fresh.shifts.size)
        assertEquals(fresh.shifts.map { it.id }, model.shifts.map { it.id })
    }

    @Test
    fun scannerAsksForCameraAndShowsUnavailableView() {
        signIn()
        tab("Mesai")
        tap("Giriş İçin QR Okut")
        waitFor("Mesai QR Kodu")
        // On a phone ML Kit's own start-up provider does this before the app runs.
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app)
        launchedScenario!!.onActivity { a ->
            val request = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Kamera kullanılamıyor")
    }

    @Test
    fun scannedCodeChecksInAndOut() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        assertEquals(PushManager.Status.Authorized, graph.push.status)
        val handle = Class.forName("com.belnelix.app.feature.AttendanceScanKt").declaredMethods
            .first { it.name == "handle" }.apply { isAccessible = true }
        val result = mutableStateOf<ScanResult?>(null)
        val error = mutableStateOf<String?>(null)
        val completed = mutableListOf<ScanResult>()
        fun scan(code: String): MutableState<Boolean> {
            result.value = null
            val submitting = mutableStateOf(false)
            handle.invoke(
                null, code, graph, ScannerController(), graph.push, Haptics(View(app)), graph.scope,
                submitting, result, error, { r: ScanResult -> completed += r },
            )
            return submitting
        }

        // Refused on the spot: the error is set and nothing is submitting before any call could start.
        val submitting = scan("https://example.com/mesai")
        assertEquals("Bu QR kod bir mesai kodu değil. Lütfen mağazadaki Pucca GSM mesai kodunu okutun.", error.value)
        assertFalse(submitting.value)
        compose.waitForIdle()
        assertFalse(status().active)

        scan("PUCCA-MESAI:KDK-01")
        assertNull(error.value)
        compose.waitUntil(10_000) { compose.waitForIdle(); result.value != null }
        assertEquals("Mesai başladı", result.value!!.title)
        assertTrue(result.value!!.isCheckIn && status().active)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = nm.allNotifications.single()
        assertEquals("Mesai başladı", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(result.value!!.message, posted.extras.getString(Notification.EXTRA_TEXT))

        scan("PUCCA-MESAI:KDK-01")
        compose.waitUntil(10_000) { compose.waitForIdle(); result.value != null }
        assertEquals("Mesai bitti", result.value!!.title)
        assertFalse(status().active)
        assertEquals(listOf(true, false), completed.map { it.isCheckIn })

        // The success overlay the scanner raises over a result.
        val overlay = Class.forName("com.belnelix.app.feature.AttendanceScanKt").getDeclaredMethod(
            "SuccessOverlay", ScanResult::class.java, Function0::class.java, Composer::class.java, Int::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        val r = result.value!!
        launchedScenario!!.onActivity { a ->
            a.setContent { PuccaTheme(AppTheme.Light) { overlay.invoke(null, r, {}, currentComposer, 0) } }
        }
        waitFor("Mesai bitti")
        waitFor("Mesai süresi:")
    }
}
