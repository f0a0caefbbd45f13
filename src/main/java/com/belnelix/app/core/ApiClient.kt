/*
 * Sends JSON requests to the configured API and turns the responses into typed values or an
 * ApiException. get, post and delete all go through send. send builds the URL with sorted query
 * parameters, adds fixed headers and the bearer token if one is set, and runs the call on the IO
 * dispatcher. It returns the raw body only for 2xx statuses, and the inline wrappers decode that
 * body with the shared json instance. ping is separate: it probes a health endpoint and reports
 * reachability as a Boolean instead of throwing.
 */
package com.belnelix.app.core

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sunucu istemcisi; tüm çağrılar `AppConfig.apiUrl` altındaki yollara gider:
 *  - `Authorization: Bearer <token>` + JSON gövde,
 *  - 401 geldiğinde [onUnauthorized] çağrılır (`invalid_credentials` kodlu 401 hariç),
 *  - hata gövdesinden `{error:{code,message}}` çözümleme (yoksa genel Türkçe mesaj),
 *  - ağ hatası → [ApiException.Network].
 */
class ApiClient {

    /** Güncel oturum token'ı. */
    @Volatile
    var token: String? = null

    /** 401 algılandığında hata mesajıyla çağrılır. Ana thread'de çağrılır. */
    var onUnauthorized: ((String) -> Unit)? = null

    /**
     * PublishedApi lets the public inline functions reach this internal instance.
     * coerceInputValues makes an invalid value for a non-null field with a default fall back to
     * that default.
     */
    @PublishedApi
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
        isLenient = true
    }

    /**
     * This client is shared by send and ping. Each phase has 20 seconds, and callTimeout caps the
     * whole call, retries included, at 40 seconds.
     */
    @PublishedApi
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Both SerializationException and IllegalArgumentException become InvalidResponse, so callers
     * never see a serializer exception.
     */
    suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T {
        val data = send("GET", path, query, null)
        return try { json.decodeFromString<T>(data) } catch (_: SerializationException) { throw ApiException.InvalidResponse() } catch (_: IllegalArgumentException) { throw ApiException.InvalidResponse() }
    }

    /**
     * The default body is an empty JSON object, so a POST always carries at least "{}".
     */
    suspend inline fun <reified T> post(path: String, body: JsonElement = JsonObject(emptyMap())): T {
        val data = send("POST", path, emptyMap(), body)
        return try { json.decodeFromString<T>(data) } catch (_: SerializationException) { throw ApiException.InvalidResponse() } catch (_: IllegalArgumentException) { throw ApiException.InvalidResponse() }
    }

    suspend inline fun <reified T> delete(path: String, body: JsonElement = JsonObject(emptyMap())): T {
        val data = send("DELETE", path, emptyMap(), body)
        return try { json.decodeFromString<T>(data) } catch (_: SerializationException) { throw ApiException.InvalidResponse() } catch (_: IllegalArgumentException) { throw ApiException.InvalidResponse() }
    }

    /**
     * Applies the same decode-and-map rule as the request methods, for text obtained elsewhere.
     */
    inline fun <reified T> decode(text: String): T {
        return try { json.decodeFromString<T>(text) } catch (_: SerializationException) { throw ApiException.InvalidResponse() } catch (_: IllegalArgumentException) { throw ApiException.InvalidResponse() }
    }

    @PublishedApi
    internal suspend fun send(
        method: String,
        path: String,
        query: Map<String, String>,
        body: JsonElement?,
    ): String {
        // path is appended verbatim, with no slash added or removed.
        val rawUrl = AppConfig.apiUrl + path
        val url = try {
            val builder = rawUrl.toHttpUrl().newBuilder()
            // Sorting gives a stable parameter order: {"b":"2","a":"1"} yields ?a=1&b=2.
            for ((k, v) in query.toSortedMap()) builder.addQueryParameter(k, v) // anahtara göre sıralı
            builder.build()
        } catch (_: IllegalArgumentException) {
            // toHttpUrl throws IllegalArgumentException for a malformed URL.
            throw ApiException.Server("invalid_url", "Sunucu adresi geçersiz: ${AppConfig.baseUrl}")
        }

        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Accept-Language", "tr-TR")
            .header("X-App-Version", AppConfig.appVersion)
            .header("X-Device-Model", AppConfig.deviceModel)
            .header("X-Platform", "android")
            .header("Cache-Control", "no-store")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply {
                // A null body still goes out as "{}" for non-GET methods, while GET always gets a
                // null body.
                val bytes = body?.let { json.encodeToString(JsonElement.serializer(), it) }
                method(
                    method,
                    if (method == "GET") null
                    else (bytes ?: "{}").toRequestBody(jsonType),
                )
            }
            .build()

        // A missing response body is read as an empty string.
        val (status, text) = withContext(Dispatchers.IO) {
            try {
                http.newCall(request).await().use { resp ->
                    val data = resp.body?.string().orEmpty()
                    resp.code to data
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: IOException) {
                // Any transport failure, timeouts included, becomes Network and drops the
                // underlying detail.
                throw ApiException.Network()
            }
        }

        // For example, a 404 with {"error":{"code":"not_found","message":"m"}} throws
        // Server("not_found", "m"). A 500 with an HTML body throws Server("error", generic message
        // with 500).
        if (status !in 200..299) {
            var code = "error"
            // runCatching turns invalid JSON, a non-object root or a non-object "error" into a
            // null envelope.
            val envelope = runCatching {
                json.parseToJsonElement(text).jsonObject["error"]?.jsonObject
            }.getOrNull()
            envelope?.get("code")?.jsonPrimitive?.contentOrNull?.let { code = it }
            val message =
                envelope?.get("message")?.jsonPrimitive?.contentOrNull
                    ?: "Sunucu hatası ($status). Lütfen tekrar deneyin."
            // 401 → onUnauthorized ana thread'de çağrılır; `invalid_credentials` kodlu 401 hariç.
            if (status == 401 && code != "invalid_credentials") {
                // The handler is read once before switching threads, and the exception is thrown
                // even when no handler is set.
                val handler = onUnauthorized
                withContext(Dispatchers.Main) { handler?.invoke(message) }
                throw ApiException.Unauthorized(message)
            }
            // A 401 with code invalid_credentials ends up here, so wrong login details surface as
            // Server rather than Unauthorized.
            throw ApiException.Server(code, message)
        }
        return text
    }

    /** Sunucunun erişilebilir olduğunu yoklar (`/health` yanıtında `"ok"` aranır). */
    suspend fun ping(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("${baseUrl.trimEnd('/')}/health".toHttpUrl()).build()
            http.newCall(request).await().use { resp ->
                resp.isSuccessful && (resp.body?.string().orEmpty().contains("\"ok\""))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown because the broad catch below would otherwise turn it into
            // false.
            throw e
        } catch (_: Exception) {
            false
        }
    }
}
