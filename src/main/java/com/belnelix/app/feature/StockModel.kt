/*
 * Holds observable stock search state. updateQuery debounces autocomplete, submit searches at
 * once, and loadRecent fills recent barcode lookups. Both search paths share searchJob, so a new
 * request cancels the one in flight. Both end in search, which calls GET /stock/search, decodes
 * the reply and sets results, total and searchError. Coroutines run on the shared AppGraph scope.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.belnelix.app.core.ApiException
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Product
import com.belnelix.app.core.QueryLog
import com.belnelix.app.core.QueryLogPage
import com.belnelix.app.core.SearchResponse
import com.belnelix.app.core.userMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class StockModel {
    /**
     * This getter reads AppGraph.current on every access, so calls use the current graph rather
     * than one captured at construction.
     */
    private val graph get() = AppGraph.current

    var query by mutableStateOf("")
        private set
    var results by mutableStateOf<List<Product>>(emptyList())
        private set
    var total by mutableIntStateOf(0)
        private set
    var isSearchLoading by mutableStateOf(false)
        private set
    var searchError by mutableStateOf<String?>(null)
        private set
    var recent by mutableStateOf<List<QueryLog>>(emptyList())
        private set

    private var searchJob: Job? = null
    /**
     * Holds the last text sent by submit, so submitting the same text again is not logged.
     */
    private var lastLoggedQuery = ""

    /** Verdadeiro quando a busca autocomplete está ativa (≥ 2 caracteres). */
    val isSearching: Boolean get() = trimmedQuery.length >= 2
    private val trimmedQuery: String get() = query.trim()

    fun updateQuery(value: String) {
        query = value
        // Cancels any pending debounce or running search for the previous text.
        searchJob?.cancel()
        if (!isSearching) {
            // If the trimmed text is under two characters, for example " a ", everything resets
            // and no request is sent.
            results = emptyList(); total = 0; searchError = null; isSearchLoading = false
            return
        }
        val text = trimmedQuery
        isSearchLoading = true
        // Waits 350 ms first, and typing again within that window cancels this job before any
        // request. Autocomplete never asks the server to log.
        searchJob = graph.scope.launch { delay(350); search(text, log = false) }
    }

    fun submit() {
        if (!isSearching) return
        searchJob?.cancel()
        val text = trimmedQuery
        // For example, submitting "abc" twice in a row logs only the first time.
        val shouldLog = text != lastLoggedQuery
        lastLoggedQuery = text
        searchJob = graph.scope.launch { search(text, log = shouldLog) }
    }

    /**
     * Undecodable JSON becomes InvalidResponse. Any failure other than cancellation clears results
     * and total and sets searchError, while cancellation is rethrown.
     */
    private suspend fun search(text: String, log: Boolean) {
        isSearchLoading = true
        try {
            val params = buildMap {
                put("q", text)
                put("limit", "40")
                if (log) put("log", "1")
            }
            val api = graph.api
            val raw = api.send("GET", "/stock/search", params, null)
            val response = try {
                api.json.decodeFromString(SearchResponse.serializer(), raw)
            } catch (_: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (_: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            results = response.items
            total = response.total
            searchError = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            searchError = error.userMessage
            results = emptyList(); total = 0
        }
        isSearchLoading = false
    }

    suspend fun loadRecent() {
        try {
            val api = graph.api
            val raw = api.send("GET", "/logs/queries", mapOf("limit" to "30"), null)
            val page = try {
                api.json.decodeFromString(QueryLogPage.serializer(), raw)
            } catch (_: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (_: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            // Mostra apenas consultas por barcode (sem buscas), deduplicadas por barcode, no máximo 6.
            val seen = HashSet<String>()
            // For example, items A, a search, a null barcode, B and A give [A, B]. The first
            // occurrence in page order wins.
            recent = page.items
                .filter { !it.isSearch }
                .mapNotNull { log -> val code = log.barcode ?: return@mapNotNull null; if (seen.add(code)) log else null }
                .take(6)
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine still stops it.
            throw error
        } catch (_: Exception) {
            // Falha ao carregar as consultas recentes é ignorada.
        }
    }
}
