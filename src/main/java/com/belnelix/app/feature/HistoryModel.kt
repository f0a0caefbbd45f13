/*
 * Holds Compose-observable state for a paged list of query logs, filtered by outcome and grouped
 * by local day. reload replaces the list with the first page and records the summary and the
 * cursor. loadMoreIfNeeded appends the next page, chosen by the cursor nextBefore, when the last
 * shown item is reached. Both get their pages through fetch, which sends the request and decodes
 * the response.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.belnelix.app.core.ApiClient
import com.belnelix.app.core.ApiException
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.QueryLog
import com.belnelix.app.core.QueryLogPage
import com.belnelix.app.core.QuerySummary
import com.belnelix.app.core.userMessage
import com.belnelix.app.core.isUnauthorized

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class HistoryModel {
    enum class Filter(val key: String, val title: String) {
        All("all", "Tümü"),
        Found("found", "Bulunan"),
        NotFound("notfound", "Bulunamayan");
    }

    data class DayGroup(
        val day: LocalDate,
        val title: String,
        val logs: List<QueryLog>
    )

    var filter by mutableStateOf(Filter.All)
    var logs by mutableStateOf<List<QueryLog>>(emptyList())
        private set
    var summary by mutableStateOf<QuerySummary?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Cursor for the next page; null means there are no more pages or nothing has loaded yet, and
     * either way loadMoreIfNeeded stops.
     */
    var nextBefore by mutableStateOf<Int?>(null)
        private set
    var hasLoaded by mutableStateOf(false)
        private set

    private var loadJob: Job? = null

    /**
     * Recomputed on each read: logs are bucketed by local date, days are ordered newest first, and
     * each group's title comes from its first log's timestamp.
     */
    val groups: List<DayGroup>
        get() = logs.groupBy { Fmt.localDate(it.createdInstant) }
            .toSortedMap(compareByDescending { it })
            .map { (day, dayLogs) -> DayGroup(day, Fmt.dayTitle(dayLogs.first().createdInstant), dayLogs) }

    suspend fun reload(api: ApiClient) {
        // Cancels any earlier reload so only the latest one writes results; the work runs on the
        // app-wide scope, and this call waits for it through join.
        loadJob?.cancel()
        val job = AppGraph.current.scope.launch {
            isLoading = true
            try {
                val page = fetch(api, before = null)
                logs = page.items
                nextBefore = page.nextBefore
                summary = page.summary
                errorMessage = null
                hasLoaded = true
            } catch (error: CancellationException) {
                // Rethrown so a reload replaced by a newer one ends without setting an error.
                throw error
            } catch (error: Exception) {
                // Unauthorized failures leave errorMessage unchanged, and any failure keeps the
                // previous logs.
                if (!error.isUnauthorized) errorMessage = error.userMessage
            } finally {
                isLoading = false
            }
        }
        loadJob = job
        job.join()
    }

    suspend fun loadMoreIfNeeded(api: ApiClient, current: QueryLog) {
        val before = nextBefore ?: return
        // Proceeds only when current is the last loaded log and no append is running, so repeated
        // triggers from the list are dropped.
        if (isLoadingMore || logs.lastOrNull()?.id != current.id) return
        isLoadingMore = true
        try {
            val page = fetch(api, before)
            // A reload that finished meanwhile moved the cursor; this page no longer follows the list.
            if (nextBefore != before) return
            logs = logs + page.items
            nextBefore = page.nextBefore
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Hata yok sayılır; mevcut liste korunur.
        } finally {
            isLoadingMore = false
        }
    }

    /**
     * Always requests 40 items; the before cursor and a non-All filter key are added only when
     * present, and either kind of decoding failure becomes InvalidResponse.
     */
    private suspend fun fetch(api: ApiClient, before: Int?): QueryLogPage {
        val query = buildMap {
            put("limit", "40")
            before?.let { put("before", it.toString()) }
            if (filter != Filter.All) put("filter", filter.key)
        }
        val body = api.send("GET", "/logs/queries", query, null)
        try {
            return api.json.decodeFromString(QueryLogPage.serializer(), body)
        } catch (error: SerializationException) {
            throw ApiException.InvalidResponse()
        } catch (error: IllegalArgumentException) {
            throw ApiException.InvalidResponse()
        }
    }
}
