/*
 * Tracks whether notifications can be shown (OS permission plus the user's own opt-in) as Compose
 * state, registers this installation with the server, and runs a periodic WorkManager job that
 * polls for announcements when push delivery is not in use. Enabling sets the preference, re-reads
 * the status and calls uploadRegistration, which posts the device and always ends in updateWorker.
 * updateWorker starts or cancels polling from three shared inputs: the API token, isActive and
 * usingFcm. usingFcm is set only after a successful registration and is cleared on sign-out.
 * Notification taps are recorded here for the UI to observe.
 */
package com.belnelix.app.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns notifications + background announcement polling.
 */
class PushManager(
    private val context: Context,
    private val api: ApiClient,
    private val scope: CoroutineScope
) {
    enum class Status { NotDetermined, Authorized, Denied }

    /**
     * Below Android 13 there is no runtime notification permission, so this is true there. From
     * TIRAMISU on it reflects the POST_NOTIFICATIONS grant.
     */
    private fun permissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    // The real OS notification state; re-read via refreshStatus().
    var status by mutableStateOf(computeStatus()); private set

    /**
     * Without the permission, the persisted "asked" flag separates a refusal (Denied) from never
     * having asked (NotDetermined). With the permission granted but notifications switched off in
     * system settings, the result is still Denied.
     */
    private fun computeStatus(): Status {
        if (!permissionGranted()) {
            return if (Prefs.notificationPermissionAsked) Status.Denied else Status.NotDetermined
        }
        return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Status.Authorized
        } else {
            Status.Denied
        }
    }

    val isAuthorized: Boolean get() = status == Status.Authorized

    // The user's choice, persisted in Prefs.
    var enabledByUser: Boolean by mutableStateOf(Prefs.pushEnabledByUser); private set
    val isActive: Boolean get() = isAuthorized && enabledByUser

    // Cross-tap state the UI observes.
    var openedAnnouncementId: Int? = null
    /**
     * Incremented on every tap so observers react even when the same id is tapped twice, because
     * openedAnnouncementId is a plain field rather than observable state.
     */
    var announcementTapCount by mutableIntStateOf(0); private set

    /**
     * True only after the server accepted a registration that carried a non-null FCM token. While
     * true, updateWorker cancels polling.
     */
    private var usingFcm = false

    // Presents the system permission dialog; set by the UI.
    var permissionRequester: (suspend () -> Boolean)? = null

    fun refreshStatus() {
        status = computeStatus()
        updateWorker()
    }

    suspend fun requestAuthorization(): Boolean {
        // The flag is set before the dialog so that a later refusal reads as Denied. If no
        // requester is set, no dialog appears. The dialog's result is ignored and the status is
        // re-read instead.
        if (!permissionGranted()) {
            Prefs.notificationPermissionAsked = true
            permissionRequester?.invoke()
        }
        // The user's opt-in is recorded whatever the dialog outcome. isActive still requires
        // Authorized.
        setEnabled(true)
        refreshStatus()
        uploadRegistration()
        return isAuthorized
    }

    /** On login: re-read the status and, if active, refresh the server registration. */
    suspend fun syncAfterLogin() {
        refreshStatus()
        uploadRegistration()
    }

    suspend fun uploadRegistration() {
        // When signed out or inactive, nothing is sent, but updateWorker still runs so that any
        // polling stops.
        if (!isActive || api.token == null) { updateWorker(); return }

        val fcm = FirebaseBootstrap.token(context)
        // A null token leaves the previously stored token in place. The request body still carries
        // the null.
        if (fcm != null) Prefs.fcmToken = fcm

        // Register with the server. Failures are swallowed; updateWorker() still runs at the end.
        try {
            val data = api.send(
                "POST", "/me/device", query = emptyMap(),
                body = buildJsonObject {
                    put("platform", "android")
                    put("installationId", Prefs.installationId)
                    put("fcmToken", fcm)
                }
            )
            try {
                api.json.decodeFromString<OkResponse>(data)
            } catch (_: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (_: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            // Reached only when the reply decodes as OkResponse. Any failure leaves usingFcm at
            // its previous value.
            usingFcm = fcm != null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        updateWorker()
    }

    /** Turn notifications OFF: stop polling and unregister this installation on the server. */
    suspend fun disable() {
        setEnabled(false)
        // Polling stops locally before any network call, even when the user is signed out.
        updateWorker()
        if (api.token == null) return
        // Best-effort: failures are ignored.
        try {
            val data = api.send("DELETE", "/me/device", query = emptyMap(), body = buildJsonObject {
                put("installationId", Prefs.installationId)
            })
            try {
                api.json.decodeFromString<OkResponse>(data)
            } catch (_: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (_: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** Turn notifications ON: re-read the status and register the device with the backend. */
    suspend fun enable() {
        setEnabled(true)
        refreshStatus()
        uploadRegistration()
    }

    private fun setEnabled(value: Boolean) {
        enabledByUser = value
        Prefs.pushEnabledByUser = value
    }

    /** Applies a Firebase config; re-registers when it changed and the user is signed in. */
    fun applyFirebase(config: FirebaseConfig?) {
        val changed = FirebaseBootstrap.apply(context, config)
        // Re-registers only when signed in. uploadRegistration additionally requires isActive.
        if (changed && api.token != null) scope.launch { uploadRegistration() }
    }

    /** Stores a new FCM token and re-registers with the backend. */
    fun onNewFcmToken(token: String) {
        Prefs.fcmToken = token
        scope.launch { uploadRegistration() }
    }

    /** Polls for announcements only while signed in, active, and not receiving FCM pushes. */
    private fun updateWorker() {
        // Any exception from WorkManager is discarded, so status changes never fail because of
        // scheduling.
        runCatching {
            val wm = WorkManager.getInstance(context)
            // Example: signed in, active and usingFcm false schedules the job; any of these
            // failing cancels it. KEEP leaves an existing schedule untouched on repeated calls,
            // and 15 minutes is WorkManager's minimum periodic interval.
            if (api.token != null && isActive && !usingFcm) {
                wm.enqueueUniquePeriodicWork(
                    AnnouncementWorker.NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<AnnouncementWorker>(15, TimeUnit.MINUTES)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .build()
                )
            } else {
                wm.cancelUniqueWork(AnnouncementWorker.NAME)
            }
        }
    }

    /** On logout: stop polling, forget the dedupe cutoff, clear shade. */
    fun onSignedOut() {
        // Cleared so that after the next sign-in, polling resumes until a registration with an FCM
        // token succeeds.
        usingFcm = false
        runCatching { WorkManager.getInstance(context).cancelUniqueWork(AnnouncementWorker.NAME) }
        Prefs.lastNotifiedAnnouncementId = -1
        runCatching { NotificationManagerCompat.from(context).cancelAll() }
    }

    fun notifyLocally(title: String, body: String) {
        // Local notifications appear only when the OS allows them and the user has opted in.
        if (!isActive) return
        Notifications.showAttendance(context, title, body)
    }

    fun handleTap(announcementId: Int?) {
        openedAnnouncementId = announcementId
        announcementTapCount += 1
    }
}
