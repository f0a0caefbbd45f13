/*
 * Stand-in for the store's panel server, which is not part of this project: the seed data that
 * PanelServer starts from, read from the class path resource /panel-seed.json (stubs/panel-seed.json).
 * Times in the seed are relative to the start (minutesAgo, daysAgo plus a local HH:mm), so "today"
 * always holds data.
 */
package stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
data class PanelSeed(
    val store: StoreSeed,
    val users: List<UserSeed>,
    val products: List<ProductSeed>,
    val announcements: List<AnnouncementSeed>,
    val shifts: List<ShiftSeed>,
    val queries: List<QuerySeed>,
    /** Sent as GET /app/config with `android` added; "{base}" in strings becomes the server's base URL. */
    val config: JsonObject,
    val release: ReleaseSeed,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(text: String): PanelSeed = json.decodeFromString(serializer(), text)

        /** Reads the seed from the class path (stubs/panel-seed.json is put there). */
        fun load(resource: String = "/panel-seed.json"): PanelSeed {
            val stream = PanelSeed::class.java.getResourceAsStream(resource)
                ?: error("Seed resource $resource not on the class path")
            return parse(stream.use { it.readBytes().decodeToString() })
        }
    }
}

@Serializable
data class StandSeed(val key: String, val label: String)

@Serializable
data class StoreSeed(
    val id: Int,
    val name: String,
    val address: String? = null,
    /** The whole string of the store's shift QR code, "PUCCA-MESAI:" prefix included. */
    val qrCode: String,
    val stands: List<StandSeed>,
    val stockFile: String? = null,
    val stockUpdatedMinutesAgo: Long = 0,
)

@Serializable
data class UserSeed(
    val id: Int,
    val username: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val title: String? = null,
    val phone: String? = null,
    /** Key of the user's own stand ("eski" or "yeni"). */
    val stand: String? = null,
    val mustChangePassword: Boolean = false,
    val consentRequired: Boolean = false,
    val createdAt: String? = null,
)

@Serializable
data class StockSeed(val devir: Int = 0, val satilan: Int = 0, val kalan: Int = 0)

@Serializable
data class ProductSeed(
    val barcode: String,
    val name: String,
    val brand: String? = null,
    val type: String? = null,
    val model: String? = null,
    val price: Double? = null,
    val variant: String? = null,
    /** Products sharing a base name are variants of one another. */
    val baseName: String? = null,
    /** Stand key → counts. */
    val stock: Map<String, StockSeed> = emptyMap(),
)

@Serializable
data class AnnouncementSeed(
    val id: Int,
    val title: String,
    val body: String,
    val important: Boolean = false,
    /** Set for a personal announcement: only this user sees it. */
    val userId: Int? = null,
    val pinned: Boolean = false,
    val minutesAgo: Long = 0,
    /** Users who already read it. */
    val readBy: List<Int> = emptyList(),
)

@Serializable
data class ShiftSeed(
    val userId: Int,
    val daysAgo: Long,
    /** Local times (Europe/Istanbul), "HH:mm"; no checkOut leaves the shift open. */
    val checkIn: String,
    val checkOut: String? = null,
    val autoClosed: Boolean = false,
    val edited: Boolean = false,
    val note: String? = null,
)

/** An earlier query, replayed against the products at start: "search" with query, else a barcode lookup. */
@Serializable
data class QuerySeed(
    val userId: Int,
    val minutesAgo: Long,
    val method: String,
    val barcode: String? = null,
    val query: String? = null,
)

@Serializable
data class ReleaseSeed(
    val id: Int = 0,
    val versionName: String,
    val versionCode: Int? = null,
    val size: Long = 0,
    val notes: String? = null,
    val required: Boolean = false,
    val createdAt: String? = null,
)
