/*
 * Holds Compose-observable announcement state: load fetches and decodes GET /announcements and
 * replaces items, while setRead and setAllRead only edit the local list. Setters are private, so
 * only these methods change state, and isLoading keeps load calls from overlapping.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.belnelix.app.core.Announcement
import com.belnelix.app.core.AnnouncementList
import com.belnelix.app.core.ApiClient
import com.belnelix.app.core.ApiException
import com.belnelix.app.core.userMessage
import com.belnelix.app.core.isUnauthorized

import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

/**
 * Estado reactivo del tablero de comunicados. Guarda el contenido
 * completo del endpoint (`GET /announcements`) y permite marcar
 * items locales como leídos.
 */
class AnnouncementsModel {

    var items: List<Announcement> by mutableStateOf(emptyList())
        private set

    var isLoading: Boolean by mutableStateOf(false)
        private set

    /** True tras al menos una recarga exitosa. */
    var hasLoaded: Boolean by mutableStateOf(false)
        private set

    /** Mensaje user-facing de la última recarga fallida; null tras una
     * recarga exitosa. Los fallos 401 no se guardan aquí. */
    var errorMessage: String? by mutableStateOf(null)
        private set

    /**
     * Trae el contenido del tablero y reemplaza `items` al terminar.
     * No hace nada si ya hay una carga en curso. Los fallos, salvo la
     * cancelación, no se lanzan: quedan en [errorMessage].
     */
    suspend fun load(api: ApiClient) {
        // A second call while one runs returns at once rather than waiting, so it brings no fresh
        // result.
        if (isLoading) return
        isLoading = true
        try {
            val body = api.send("GET", "/announcements", emptyMap(), null)
            // Both decoding failures become ApiException.InvalidResponse, so the outer catch
            // reports them like other API errors.
            val list = try {
                api.json.decodeFromString(AnnouncementList.serializer(), body)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            // State changes only after the request and decoding both succeed; on failure the
            // previous items stay.
            items = list.items
            errorMessage = null
            hasLoaded = true
        } catch (ce: CancellationException) {
            // La cancelación se propaga; no es un error que mostrar.
            throw ce
        } catch (e: Exception) {
            // Unauthorized failures leave errorMessage as it was, whether an older message or
            // null.
            if (!e.isUnauthorized) errorMessage = e.userMessage
        } finally {
            // Runs on success, failure and cancellation, so no outcome leaves later loads blocked.
            isLoading = false
        }
    }

    /** Marca un item local como leído. */
    fun setRead(id: Int) {
        // An id not in the list leaves every item unchanged, though a new list is still assigned.
        items = items.map { if (it.id == id) it.copy(isRead = true) else it }
    }

    /** Marca todos los items locales como leídos. */
    fun setAllRead() {
        items = items.map { it.copy(isRead = true) }
    }
}
