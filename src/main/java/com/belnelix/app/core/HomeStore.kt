/*
 * Holds the home screen's Compose-observable state. load fetches /home through ApiClient, decodes
 * it into HomeResponse, and publishes the data, the announcements and the unread count. markRead
 * and markAllRead change the local announcements first and then post to the server. Every public
 * field has a private setter except unread, which callers may also write. A 20-second window based
 * on lastLoad throttles repeat loads; invalidate clears that window, and reset empties all state.
 */
package com.belnelix.app.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

/** "home" yükleme ve duyuru durumu. */
class HomeStore(private val api: ApiClient) {
    var data: HomeResponse? by mutableStateOf(null); private set
    var announcements: List<Announcement> by mutableStateOf(emptyList()); private set
    var isLoading by mutableStateOf(false); private set
    var errorMessage: String? by mutableStateOf(null); private set
    var unread by mutableIntStateOf(0)

    /**
     * Time in milliseconds of the last successful load; zero makes the next load fetch regardless
     * of the throttle.
     */
    private var lastLoad = 0L

    val attendance: AttendanceStatus? get() = data?.attendance
    val standShortLabels: StandShortLabels
        get() {
            // Scans the stands for the keys "eski" and "yeni". A later match overwrites an earlier
            // one, and a missing key keeps the StandShortLabels default.
            var labels = StandShortLabels()
            for (s in data?.stands ?: emptyList()) {
                if (s.key == "eski") labels = labels.copy(eski = StandNames.short(s.label))
                if (s.key == "yeni") labels = labels.copy(yeni = StandNames.short(s.label))
            }
            return labels
        }

    suspend fun load(force: Boolean = false) {
        // A second call made while a load is running returns at once instead of waiting for that
        // load.
        if (isLoading) return
        // Example: if the last load finished at 10_000 ms and this call comes at 25_000 ms, the
        // gap is 15_000, which is under 20_000, so the call is skipped unless force is set.
        if (!force && data != null && System.currentTimeMillis() - lastLoad < 20_000) return
        isLoading = true
        try {
            val body = api.send("GET", "/home", emptyMap(), null)
            // Both kinds of decode failure become InvalidResponse, so the outer catch turns them
            // into a user message.
            val d = try {
                api.json.decodeFromString(HomeResponse.serializer(), body)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            data = d
            announcements = d.announcements
            unread = d.unreadAnnouncements
            errorMessage = null
            lastLoad = System.currentTimeMillis()
            // En yüksek duyuru id'sini yerelde tut.
            d.announcements.maxOfOrNull { it.id }?.let {
                // The stored id is only ever raised here, never lowered.
                if (it > Prefs.lastNotifiedAnnouncementId) Prefs.lastNotifiedAnnouncementId = it
            }
        } catch (e: ApiException.Unauthorized) {
            // Yetkisiz yanıtta hata mesajı ayarlanmaz.
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops; finally still clears isLoading.
            if (e is CancellationException) throw e
            errorMessage = e.userMessage
        } finally {
            isLoading = false
        }
    }

    fun invalidate() { lastLoad = 0L }

    suspend fun markRead(announcement: Announcement) {
        if (announcement.isRead) return
        // İyimser: hemen okunmuş işaretle
        announcements = announcements.map { if (it.id == announcement.id) it.copy(isRead = true) else it }
        // Clamped so that repeated calls cannot drive the count below zero.
        unread = maxOf(0, unread - 1)
        try {
            val body = api.send(
                "POST", "/announcements/${announcement.id}/read", emptyMap(),
                JsonObject(emptyMap()),
            )
            val r = try {
                api.json.decodeFromString(ReadResponse.serializer(), body)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            // The server's count replaces the local estimate. On any failure the optimistic
            // changes stay and are not rolled back.
            unread = r.unread
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    suspend fun markAllRead() {
        announcements = announcements.map { it.copy(isRead = true) }
        unread = 0
        try {
            val body = api.send(
                "POST", "/announcements/read-all", emptyMap(),
                JsonObject(emptyMap()),
            )
            // The body is decoded only to check it; the result is discarded and unread stays at 0.
            try {
                api.json.decodeFromString(ReadResponse.serializer(), body)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    fun reset() {
        // Setting lastLoad to zero means the next load is never throttled.
        data = null; announcements = emptyList(); unread = 0; errorMessage = null; lastLoad = 0
    }
}
