/*
 * Stand-in for the store's panel server, which is not part of this project. A small HTTP server on
 * the JDK's com.sun.net.httpserver, bound to 127.0.0.1, serving GET /health and the /api/v1 paths the
 * app calls, with its state in memory seeded from PanelSeed. Errors go out as
 * {"error":{"code","message"}} with the HTTP status the app's ApiClient maps.
 *
 *     val server = PanelServer(PanelSeed.load())
 *     val baseUrl = server.start()   // "http://127.0.0.1:<port>", the app's server address
 *     server.stop()
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PanelServer(private val seed: PanelSeed = PanelSeed.load()) {

    /** A registered device, keyed by installationId in [devices]. */
    data class Device(val userId: Int, val platform: String, val fcmToken: String?)

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private class ShiftRec(
        val id: Int, val userId: Int, val checkIn: Instant, var checkOut: Instant?,
        val autoClosed: Boolean = false, val edited: Boolean = false, val note: String? = null,
    )

    private class QueryRec(
        val id: Int, val userId: Int, val type: String, val method: String, val barcode: String?,
        val query: String?, val found: Boolean, val resultCount: Int?, val productName: String?,
        val eskiKalan: Int?, val yeniKalan: Int?, val at: Instant,
    )

    private class Request(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject, val token: String?)

    private val zone: ZoneId = ZoneId.of("Europe/Istanbul")
    private val tr = Locale.forLanguageTag("tr-TR")
    private val json = Json { encodeDefaults = true }
    private val random = SecureRandom()
    private val lock = Any()
    private val started = Instant.now()

    private val store = seed.store
    private val products = seed.products
    private val users = seed.users.associateBy { it.id }.toMutableMap()
    private val tokens = mutableMapOf<String, Int>()
    private val announcementReads = seed.announcements.associate { it.id to it.readBy.toMutableSet() }
    private val shifts = seed.shifts
        .map { s -> Triple(s, localAt(s.daysAgo, s.checkIn), s.checkOut?.let { localAt(s.daysAgo, it) }) }
        .sortedBy { it.second }
        .mapIndexed { i, (s, inAt, outAt) -> ShiftRec(i + 1, s.userId, inAt, outAt, s.autoClosed, s.edited, s.note) }
        .toMutableList()
    private val queries = mutableListOf<QueryRec>()
    private val _devices = mutableMapOf<String, Device>()

    /** Devices registered through POST /me/device, by installationId. */
    val devices: Map<String, Device> get() = synchronized(lock) { _devices.toMap() }

    /** Runs on a request's own thread before it is answered, with its path and query; a test can hold a reply with it. */
    var beforeReply: (path: String, query: Map<String, String>) -> Unit = { _, _ -> }

    private var server: HttpServer? = null

    init {
        // Earlier queries are replayed against the products, oldest first, at their seeded times.
        for (q in seed.queries.sortedByDescending { it.minutesAgo }) {
            val at = started.minusSeconds(q.minutesAgo * 60)
            if (q.query != null) logSearch(q.userId, q.query, search(q.query).size, at)
            else logLookup(q.userId, q.barcode.orEmpty(), q.method, products.find { it.barcode == q.barcode }, at)
        }
    }

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) and returns the base URL for the app's server address. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.let { s ->
            s.stop(0)
            (s.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        }
        server = null
    }

    // MARK: - HTTP

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val text = ex.requestBody.use { it.readBytes().decodeToString() }
            val body = if (text.isBlank()) JsonObject(emptyMap()) else
                runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { throw ApiError(400, "bad_request", "Geçersiz istek.") }
            val auth = ex.requestHeaders.getFirst("Authorization")
            val req = Request(
                ex.requestMethod, ex.requestURI.path, parseQuery(ex.requestURI.rawQuery), body,
                auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim(),
            )
            beforeReply(req.path, req.query)
            200 to synchronized(lock) { route(req, "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"}") }
        } catch (e: ApiError) {
            e.status to buildJsonObject {
                put("error", buildJsonObject { put("code", e.code); put("message", e.message) })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            500 to buildJsonObject {
                put("error", buildJsonObject { put("code", "server_error"); put("message", "Sunucu hatası.") })
            }
        }
        val bytes = json.encodeToString(JsonElement.serializer(), reply).encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val k = part.substringBefore('=')
            val v = part.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun route(req: Request, base: String): JsonObject {
        if (req.method == "GET" && req.path == "/health") return buildJsonObject { put("ok", true) }
        val p = req.path.removePrefix("/api/v1")
        if (p == req.path) throw notFound()
        when ("${req.method} $p") {
            "POST /auth/login" -> return login(req.body)
            "GET /app/config" -> return config(base)
        }
        val user = req.token?.let { tokens[it] }?.let { users[it] }
            ?: throw ApiError(401, "unauthorized", "Oturumunuzun süresi doldu. Lütfen tekrar giriş yapın.")
        return when ("${req.method} $p") {
            "POST /auth/logout" -> {
                req.token?.let(tokens::remove)
                req.body.str("installationId")?.let { _devices.remove(it) }
                ok()
            }
            "GET /me" -> userReply(user)
            "DELETE /me" -> {
                if (req.body.str("password") != user.password) throw ApiError(400, "wrong_password", "Şifre hatalı.")
                users.remove(user.id)
                tokens.values.removeAll { it == user.id }
                _devices.values.removeAll { it.userId == user.id }
                ok()
            }
            "POST /me/password" -> changePassword(user, req.body)
            "POST /me/consent" -> {
                val u = user.copy(consentRequired = false)
                users[u.id] = u
                userReply(u)
            }
            "POST /me/device" -> {
                val id = req.body.str("installationId") ?: throw ApiError(400, "bad_request", "Cihaz kimliği eksik.")
                _devices[id] = Device(user.id, req.body.str("platform") ?: "android", req.body.str("fcmToken"))
                ok()
            }
            "DELETE /me/device" -> {
                req.body.str("installationId")?.let { id -> if (_devices[id]?.userId == user.id) _devices.remove(id) }
                ok()
            }
            "GET /home" -> home(user)
            "GET /announcements" -> buildJsonObject {
                put("items", buildJsonArray { visibleAnnouncements(user).forEach { add(announcementJson(it, user)) } })
                put("unread", unread(user))
            }
            "POST /announcements/read-all" -> {
                visibleAnnouncements(user).forEach { announcementReads.getValue(it.id).add(user.id) }
                readReply(user)
            }
            "GET /stock/search" -> searchReply(user, req.query)
            "GET /stock/lookup" -> lookupReply(user, req.query)
            "GET /logs/queries" -> queryLogReply(user, req.query)
            "GET /attendance/status" -> statusJson(user)
            "GET /attendance/history" -> historyReply(user, req.query)
            "POST /attendance/scan" -> scan(user, req.body)
            else -> {
                val id = Regex("POST /announcements/(\\d+)/read").matchEntire("${req.method} $p")?.groupValues?.get(1)?.toInt()
                    ?: throw notFound()
                val a = visibleAnnouncements(user).find { it.id == id } ?: throw ApiError(404, "not_found", "Duyuru bulunamadı.")
                announcementReads.getValue(a.id).add(user.id)
                readReply(user)
            }
        }
    }

    private fun notFound() = ApiError(404, "not_found", "İstenen kayıt bulunamadı.")

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun ok() = buildJsonObject { put("ok", true) }

    // MARK: - Auth and profile

    private fun login(body: JsonObject): JsonObject {
        val name = body.str("username").orEmpty().trim().lowercase(tr)
        val user = users.values.find { it.username.lowercase(tr) == name && it.password == body.str("password") }
            ?: throw ApiError(401, "invalid_credentials", "Kullanıcı adı veya şifre hatalı.")
        return authReply(user)
    }

    private fun changePassword(user: UserSeed, body: JsonObject): JsonObject {
        if (body.str("currentPassword") != user.password) throw ApiError(400, "wrong_password", "Mevcut şifre hatalı.")
        val next = body.str("newPassword").orEmpty()
        if (next.length < 6) throw ApiError(400, "weak_password", "Yeni şifre en az 6 karakter olmalıdır.")
        val u = user.copy(password = next, mustChangePassword = false)
        users[u.id] = u
        tokens.values.removeAll { it == u.id }
        return authReply(u)
    }

    private fun authReply(user: UserSeed): JsonObject {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return buildJsonObject { put("token", token); put("user", userJson(user)) }
    }

    private fun userReply(user: UserSeed) = buildJsonObject { put("user", userJson(user)) }

    private fun userJson(u: UserSeed) = buildJsonObject {
        put("id", u.id)
        put("username", u.username)
        put("firstName", u.firstName)
        put("lastName", u.lastName)
        put("fullName", "${u.firstName} ${u.lastName}")
        put("title", u.title)
        put("phone", u.phone)
        put("store", buildJsonObject {
            put("id", store.id); put("name", store.name); put("address", store.address); put("stockSlot", u.stand)
        })
        put("mustChangePassword", u.mustChangePassword)
        put("consentRequired", u.consentRequired)
        put("isDemo", false)
        put("createdAt", u.createdAt)
    }

    private fun config(base: String): JsonObject {
        val text = json.encodeToString(JsonObject.serializer(), seed.config).replace("{base}", base)
        val r = seed.release
        return JsonObject(json.parseToJsonElement(text).jsonObject + ("android" to buildJsonObject {
            put("latest", buildJsonObject {
                put("id", r.id); put("versionName", r.versionName); put("versionCode", r.versionCode)
                put("size", r.size); put("notes", r.notes); put("required", r.required)
                put("downloadUrl", "$base/indir/uygulama.apk"); put("createdAt", r.createdAt)
            })
            put("downloadPageUrl", "$base/indir")
        }))
    }

    // MARK: - Home and announcements

    private fun home(user: UserSeed): JsonObject {
        val mine = queries.filter { it.userId == user.id }
        val today = Instant.now().atZone(zone).toLocalDate()
        return buildJsonObject {
            put("user", userJson(user))
            put("attendance", statusJson(user))
            put("announcements", buildJsonArray { visibleAnnouncements(user).forEach { add(announcementJson(it, user)) } })
            put("unreadAnnouncements", unread(user))
            put("stock", stockInfo())
            put("stands", buildJsonArray {
                store.stands.forEach { s ->
                    add(buildJsonObject { put("key", s.key); put("label", s.label); put("isMine", s.key == user.stand) })
                }
            })
            put("todayQueryCount", mine.count { it.at.atZone(zone).toLocalDate() == today })
            put("recentQueries", buildJsonArray { mine.sortedByDescending { it.id }.take(5).forEach { add(queryJson(it)) } })
        }
    }

    private fun visibleAnnouncements(user: UserSeed) = seed.announcements
        .filter { it.userId == null || it.userId == user.id }
        .sortedWith(compareByDescending<AnnouncementSeed> { it.pinned }.thenBy { it.minutesAgo })

    private fun unread(user: UserSeed) = visibleAnnouncements(user).count { user.id !in announcementReads.getValue(it.id) }

    private fun readReply(user: UserSeed) = buildJsonObject { put("ok", true); put("unread", unread(user)) }

    private fun announcementJson(a: AnnouncementSeed, user: UserSeed) = buildJsonObject {
        put("id", a.id)
        put("title", a.title)
        put("body", a.body)
        put("isImportant", a.important)
        put("personal", a.userId != null)
        put("pinned", a.pinned)
        put("isRead", user.id in announcementReads.getValue(a.id))
        put("publishedAt", iso(started.minusSeconds(a.minutesAgo * 60)))
    }

    // MARK: - Stock

    private fun stockInfo() = buildJsonObject {
        put("updatedAt", iso(started.minusSeconds(store.stockUpdatedMinutesAgo * 60)))
        put("productCount", products.size)
        put("fileName", store.stockFile)
    }

    private fun search(q: String): List<ProductSeed> {
        val needle = q.trim().lowercase(tr)
        if (needle.isEmpty()) return emptyList()
        return products.filter { p ->
            listOfNotNull(p.name, p.brand, p.model, p.barcode).any { it.lowercase(tr).contains(needle) }
        }
    }

    private fun searchReply(user: UserSeed, query: Map<String, String>): JsonObject {
        val q = query["q"].orEmpty()
        val found = search(q)
        val limit = (query["limit"]?.toIntOrNull() ?: 40).coerceIn(1, 100)
        if (query["log"] == "1" && q.isNotBlank()) logSearch(user.id, q.trim(), found.size, Instant.now())
        return buildJsonObject {
            put("items", buildJsonArray { found.take(limit).forEach { add(productJson(it, user)) } })
            put("total", found.size)
        }
    }

    private fun lookupReply(user: UserSeed, query: Map<String, String>): JsonObject {
        val barcode = query["barcode"]?.trim().takeUnless { it.isNullOrEmpty() }
            ?: throw ApiError(400, "bad_request", "Barkod eksik.")
        val product = products.find { it.barcode == barcode }
        logLookup(user.id, barcode, query["method"] ?: "manual", product, Instant.now())
        val family = product?.baseName?.let { base -> products.filter { it.baseName == base } }.orEmpty()
        return buildJsonObject {
            put("found", product != null)
            put("barcode", barcode)
            product?.let { put("product", productJson(it, user)) }
            put("variants", buildJsonArray { family.filter { it !== product }.forEach { add(productJson(it, user)) } })
            if (family.size > 1) put("family", buildJsonObject {
                put("name", product?.baseName)
                put("total", family.size)
                put("inStock", family.count { p -> p.stock.values.sumOf { it.kalan } > 0 })
            })
            put("stock", stockInfo())
        }
    }

    private fun productJson(p: ProductSeed, user: UserSeed) = buildJsonObject {
        put("barcode", p.barcode)
        put("name", p.name)
        put("brand", p.brand)
        put("type", p.type)
        put("model", p.model)
        put("price", p.price)
        put("variant", p.variant)
        put("baseName", p.baseName)
        put("stands", buildJsonArray {
            store.stands.forEach { s ->
                val c = p.stock[s.key] ?: StockSeed()
                add(buildJsonObject {
                    put("key", s.key); put("label", s.label)
                    put("devir", c.devir); put("satilan", c.satilan); put("kalan", c.kalan)
                    put("isMine", s.key == user.stand)
                })
            }
        })
        put("totalKalan", p.stock.values.sumOf { it.kalan })
    }

    // MARK: - Query log

    private fun logSearch(userId: Int, q: String, count: Int, at: Instant) {
        queries += QueryRec(queries.size + 1, userId, "search", "search", null, q, count > 0, count, null, null, null, at)
    }

    private fun logLookup(userId: Int, barcode: String, method: String, p: ProductSeed?, at: Instant) {
        queries += QueryRec(
            queries.size + 1, userId, "barcode", method, barcode, null, p != null, null, p?.name,
            p?.let { it.stock["eski"]?.kalan ?: 0 }, p?.let { it.stock["yeni"]?.kalan ?: 0 }, at,
        )
    }

    private fun queryJson(q: QueryRec) = buildJsonObject {
        put("id", q.id)
        put("type", q.type)
        put("method", q.method)
        put("barcode", q.barcode)
        put("query", q.query)
        put("found", q.found)
        put("resultCount", q.resultCount)
        put("productName", q.productName)
        put("eskiKalan", q.eskiKalan)
        put("yeniKalan", q.yeniKalan)
        put("createdAt", iso(q.at))
    }

    private fun queryLogReply(user: UserSeed, query: Map<String, String>): JsonObject {
        val mine = queries.filter { it.userId == user.id }.sortedByDescending { it.id }
        val before = query["before"]?.toIntOrNull()
        val limit = (query["limit"]?.toIntOrNull() ?: 40).coerceIn(1, 100)
        val matching = mine.filter { q ->
            (before == null || q.id < before) && when (query["filter"]) {
                "found" -> q.found
                "notfound" -> !q.found
                else -> true
            }
        }
        val page = matching.take(limit)
        val today = Instant.now().atZone(zone).toLocalDate()
        return buildJsonObject {
            put("items", buildJsonArray { page.forEach { add(queryJson(it)) } })
            put("nextBefore", if (matching.size > limit) page.last().id else null)
            put("summary", buildJsonObject {
                put("total", mine.size)
                put("today", mine.count { it.at.atZone(zone).toLocalDate() == today })
            })
        }
    }

    // MARK: - Attendance

    private fun localAt(daysAgo: Long, time: String): Instant =
        started.atZone(zone).toLocalDate().minusDays(daysAgo).atTime(LocalTime.parse(time)).atZone(zone).toInstant()

    private fun minutes(s: ShiftRec, now: Instant) = Duration.between(s.checkIn, s.checkOut ?: now).toMinutes().toInt()

    private fun shiftJson(s: ShiftRec, now: Instant = Instant.now()) = buildJsonObject {
        put("id", s.id)
        put("storeId", store.id)
        put("storeName", store.name)
        put("checkInAt", iso(s.checkIn))
        put("checkOutAt", s.checkOut?.let { iso(it) })
        put("durationMinutes", minutes(s, now))
        put("active", s.checkOut == null)
        put("autoClosed", s.autoClosed)
        put("edited", s.edited)
        put("note", s.note)
    }

    private fun statusJson(user: UserSeed): JsonObject {
        val now = Instant.now()
        val mine = shifts.filter { it.userId == user.id }
        val current = mine.lastOrNull { it.checkOut == null }
        val last = mine.lastOrNull { it.checkOut != null }
        val today = now.atZone(zone).toLocalDate()
        val dayStart = today.atStartOfDay(zone).toInstant()
        val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant()
        val monthStart = today.withDayOfMonth(1).atStartOfDay(zone).toInstant()
        // Minutes of each shift that fall between from and now.
        fun since(from: Instant) = mine.sumOf { s ->
            val start = maxOf(s.checkIn, from)
            val end = s.checkOut ?: now
            if (end > start) Duration.between(start, end).toMinutes().toInt() else 0
        }
        return buildJsonObject {
            put("active", current != null)
            current?.let { put("current", shiftJson(it, now)) }
            last?.let { put("lastShift", shiftJson(it, now)) }
            put("todayMinutes", since(dayStart))
            put("weekMinutes", since(weekStart))
            put("weekDays", mine.filter { (it.checkOut ?: now) > weekStart }.map { it.checkIn.atZone(zone).toLocalDate() }.distinct().size)
            put("monthMinutes", since(monthStart))
            put("serverTime", iso(now))
        }
    }

    private fun historyReply(user: UserSeed, query: Map<String, String>): JsonObject {
        val before = query["before"]?.toIntOrNull()
        val limit = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val matching = shifts.filter { it.userId == user.id && (before == null || it.id < before) }.sortedByDescending { it.id }
        val page = matching.take(limit)
        return buildJsonObject {
            put("items", buildJsonArray { page.forEach { add(shiftJson(it)) } })
            put("nextBefore", if (matching.size > limit) page.last().id else null)
        }
    }

    private fun scan(user: UserSeed, body: JsonObject): JsonObject {
        val code = body.str("code").orEmpty().trim()
        if (!code.startsWith("PUCCA-MESAI:")) throw ApiError(400, "invalid_code", "Bu QR kod bir mesai kodu değil.")
        if (code != store.qrCode) throw ApiError(400, "wrong_store", "Bu mesai kodu mağazanıza ait değil.")
        val now = Instant.now()
        val open = shifts.lastOrNull { it.userId == user.id && it.checkOut == null }
        val shift = open?.also { it.checkOut = now }
            ?: ShiftRec((shifts.maxOfOrNull { it.id } ?: 0) + 1, user.id, now, null).also { shifts += it }
        val checkIn = open == null
        return buildJsonObject {
            put("isCheckIn", checkIn)
            put("title", if (checkIn) "Mesai başladı" else "Mesai bitti")
            put("message",
                if (checkIn) "İyi çalışmalar, ${user.firstName}! Giriş saatin ${hhmm(now)}."
                else "Çıkış saatin ${hhmm(now)}. Bu mesai ${duration(minutes(shift, now))} sürdü.")
            put("shift", shiftJson(shift, now))
            put("status", statusJson(user))
        }
    }

    private fun hhmm(i: Instant) = "%02d:%02d".format(i.atZone(zone).hour, i.atZone(zone).minute)

    private fun duration(m: Int) = if (m < 60) "$m dk" else if (m % 60 == 0) "${m / 60} sa" else "${m / 60} sa ${m % 60} dk"

    private fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()
}
