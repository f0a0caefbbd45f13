/*
 * Holds the attendance screen's observable state and fills it from the API. load fetches the
 * current status and the first 20 history items at the same time, and publishes both only when
 * both succeed. loadMore uses the nextBefore cursor to append older pages. apply takes the status
 * from a scan result. The isLoading and isLoadingMore flags each keep a second call of the same
 * kind from starting while one is in flight.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belnelix.app.core.ApiClient
import com.belnelix.app.core.ApiException
import com.belnelix.app.core.AttendanceStatus
import com.belnelix.app.core.ScanResult
import com.belnelix.app.core.Shift
import com.belnelix.app.core.ShiftPage
import com.belnelix.app.core.isUnauthorized
import com.belnelix.app.core.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerializationException

/**
 * Attendance feature state — status + shift history + pagination, with a
 * local mirror of a scan result.
 *
 * The API client is passed in per call rather than held by the model.
 */
class AttendanceModel {
    /**
     * Written by a successful load or by apply, and stays null until one of them runs.
     */
    var status by mutableStateOf<AttendanceStatus?>(null)
        private set
    var shifts by mutableStateOf<List<Shift>>(emptyList())
        private set
    /**
     * Cursor for the next older page. When it is null, loadMore does nothing, whether before the
     * first load or after the last page.
     */
    var nextBefore by mutableStateOf<Int?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    /**
     * Only load writes this: a successful load clears it and a failed one sets it.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** Fetches the current status and the first history page in parallel. */
    suspend fun load(api: ApiClient) {
        if (isLoading) return
        isLoading = true
        try {
            // If either request fails, coroutineScope cancels the other and await rethrows the
            // error, so no state is written from a half-finished pair.
            coroutineScope {
                val statusDeferred = async {
                    val body = api.send("GET", "/attendance/status", emptyMap(), null)
                    try {
                        api.json.decodeFromString(AttendanceStatus.serializer(), body)
                    } catch (_: SerializationException) {
                        // Both kinds of decode failure come out as the same InvalidResponse error.
                        throw ApiException.InvalidResponse()
                    } catch (_: IllegalArgumentException) {
                        throw ApiException.InvalidResponse()
                    }
                }
                val historyDeferred = async {
                    val body = api.send("GET", "/attendance/history", mapOf("limit" to "20"), null)
                    try {
                        api.json.decodeFromString(ShiftPage.serializer(), body)
                    } catch (_: SerializationException) {
                        throw ApiException.InvalidResponse()
                    } catch (_: IllegalArgumentException) {
                        throw ApiException.InvalidResponse()
                    }
                }
                val s = statusDeferred.await()
                val page = historyDeferred.await()
                status = s
                shifts = page.items
                nextBefore = page.nextBefore
                errorMessage = null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it reaches the caller and is never shown as an error
            // message.
            throw e
        } catch (e: Exception) {
            // An unauthorized failure leaves errorMessage as it was, even if that is an older
            // message.
            if (!e.isUnauthorized) errorMessage = e.userMessage
        } finally {
            isLoading = false
        }
    }

    suspend fun loadMore(api: ApiClient) {
        // For example, with nextBefore 57 the request sends before=57 and limit=20.
        val before = nextBefore ?: return
        if (isLoadingMore) return
        isLoadingMore = true
        try {
            val body = api.send(
                "GET",
                "/attendance/history",
                mapOf("limit" to "20", "before" to before.toString()),
                null,
            )
            val page = try {
                api.json.decodeFromString(ShiftPage.serializer(), body)
            } catch (_: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (_: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            // A load that finished meanwhile moved the cursor; this page no longer follows the list.
            if (nextBefore != before) return
            // Adding builds a new list, so the state change is seen and earlier pages stay first.
            shifts = shifts + page.items
            nextBefore = page.nextBefore
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Non-blocking — a failed "load more" leaves whatever's already
            // on screen.
        } finally {
            isLoadingMore = false
        }
    }

    /**
     * Takes the status carried by a scan response instead of reloading.
     */
    fun apply(result: ScanResult) {
        status = result.status
    }
}
