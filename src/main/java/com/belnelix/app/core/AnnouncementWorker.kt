/*
 * Polls the announcement list in the background, notifies about unread entries newer than a stored
 * high-water id, then advances that id. It runs only when AppGraph reports a loaded session and
 * active push. Decoding errors become InvalidResponse. Unauthorized ends the run quietly, and any
 * other failure except cancellation asks WorkManager to retry.
 */
package com.belnelix.app.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Background announcement poller. Notifies about new, unread announcements.
 *
 * It only polls when a session exists and the user kept push enabled.
 */
class AnnouncementWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val graph = AppGraph.ensure(ctx)
        // No session means nothing to fetch, so the run ends as success rather than scheduling a
        // retry.
        if (!graph.session.loadTokenIfNeeded()) return Result.success()
        if (!graph.push.isActive) return Result.success() // user opted out → stay silent

        return try {
            val api = graph.api
            val raw = api.send("GET", "/announcements", emptyMap(), null)
            // Either decode failure becomes InvalidResponse, which the outer generic catch turns
            // into a retry.
            val data: AnnouncementList = try {
                api.json.decodeFromString(AnnouncementList.serializer(), raw)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            val lastSeen = Prefs.lastNotifiedAnnouncementId
            // An empty list gives 0.
            val maxId = data.items.maxOfOrNull { it.id } ?: 0

            // A negative stored id means no baseline exists yet.
            if (lastSeen < 0) {
                // First ever run: record the baseline, notify nothing (avoid a history dump).
                Prefs.lastNotifiedAnnouncementId = maxId
                return Result.success()
            }

            // Example: lastSeen 10 and unread ids 8, 11 to 18 keeps 11 to 18, and takeLast(5)
            // notifies only 14 to 18.
            data.items
                .filter { !it.isRead && it.id > lastSeen }
                .sortedBy { it.id }
                .takeLast(5)
                .forEach { a ->
                    val title = if (a.isImportant) "Önemli: ${a.title}" else a.title
                    // Whitespace runs collapse to single spaces and the body is cut to 180
                    // characters.
                    Notifications.showAnnouncement(ctx, a.id, title, Regex("\\s+").replace(a.body, " ").take(180))
                }

            // The id only moves forward, and read items with higher ids also advance it.
            if (maxId > lastSeen) Prefs.lastNotifiedAnnouncementId = maxId
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so a stopped worker ends instead of being caught below as a retry.
            throw e
        } catch (e: ApiException.Unauthorized) {
            // Success rather than retry, so an expired session does not cause repeated attempts.
            Result.success() // session expired
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val NAME = "pucca-announcements"
    }
}
