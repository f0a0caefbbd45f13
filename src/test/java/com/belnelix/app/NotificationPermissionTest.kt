/*
 * Notification permission on Android 13+: the Home push prompt's enable action asks for
 * POST_NOTIFICATIONS through MainActivity's permission launcher; a grant makes PushManager
 * Authorized, registers the device and removes the prompt; a denial makes it Denied. An answer
 * that reaches the activity after it was recreated still ends the request that asked.
 */
package com.belnelix.app

import android.Manifest
import android.content.pm.PackageManager
import com.belnelix.app.core.PushManager
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class NotificationPermissionTest : AyseUiTest() {
    @Test
    fun grantFromHomePromptAuthorizes() {
        answerPrompt(granted = true)
        compose.waitUntil(10_000) { graph.push.status == PushManager.Status.Authorized && server.devices.isNotEmpty() }
        compose.waitForIdle()
        assertFalse(shows("Duyuruları kaçırmayın"))
    }

    @Test
    fun denialFromHomePromptIsDenied() {
        answerPrompt(granted = false)
        compose.waitUntil(10_000) { graph.push.status == PushManager.Status.Denied }
        assertTrue(server.devices.isEmpty())
    }

    @Test
    fun answerAfterRecreationReachesTheWaitingRequest() {
        signIn()
        // As the Shift scanner asks after a check-in, from the app's own scope.
        var answered = false
        graph.scope.launch { graph.push.requestAuthorization(); answered = true }
        val scenario = launchedScenario!!
        lateinit var request: ShadowActivity.PermissionsRequest
        scenario.onActivity { request = shadowOf(it).lastRequestedPermission }
        scenario.recreate()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario.onActivity {
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitUntil(10_000) { compose.waitForIdle(); answered }
        assertEquals(PushManager.Status.Authorized, graph.push.status)
    }

    /** Signs in, taps the prompt's enable action and answers the system dialog it raised. */
    private fun answerPrompt(granted: Boolean) {
        signIn()
        waitFor("Duyuruları kaçırmayın")
        tap("Bildirimleri Aç")
        launchedScenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }
}
