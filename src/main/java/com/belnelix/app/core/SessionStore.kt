/*
 * Holds the sign-in state as Compose-observable properties and moves it from Launching to SignedIn
 * or SignedOut. The bearer token is kept in SecureStore and copied onto api.token. The last user
 * and the remote config are cached as JSON in Prefs, so the UI can show them before the server
 * answers. Every path that ends a session goes through clearSession, including the unauthorized
 * callback registered at construction. Remote config is fetched on its own on the given scope, and
 * each successful fetch also configures push.
 */
package com.belnelix.app.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SessionStore(
    private val api: ApiClient,
    private val push: PushManager,
    private val scope: CoroutineScope,
) {
    enum class Phase { Launching, SignedOut, SignedIn }

    /**
     * Only restore leaves Launching. Once phase has changed, restore returns at once, so a second
     * call does nothing.
     */
    var phase by mutableStateOf(Phase.Launching)
        private set
    var user by mutableStateOf<User?>(null)
        private set
    var remoteConfig by mutableStateOf<RemoteConfig?>(null)
        private set
    // Message from the last unauthorized response; cleared on login.
    var notice by mutableStateOf<String?>(null)

    /**
     * Epoch millis of the last successful fetch. It starts at 0, so a config decoded from the
     * Prefs cache always counts as stale, and the first non-forced load still hits the network.
     */
    private var configLoadedAt = 0L

    init {
        // Any unauthorized response seen by the api client ends the session here and stores the
        // server's message in notice.
        api.onUnauthorized = { message -> handleUnauthorized(message) }
        // A cached config that fails to decode leaves remoteConfig null rather than failing
        // construction.
        Prefs.cachedConfig?.let { cached ->
            remoteConfig = runCatching { api.json.decodeFromString(RemoteConfig.serializer(), cached) }.getOrNull()
        }
    }

    // MARK: - Lifecycle

    fun loadTokenIfNeeded(): Boolean {
        // Only reads SecureStore when no token is set yet. Phase is never changed here.
        if (api.token == null) {
            api.token = SecureStore.get(TOKEN_KEY)
        }
        return api.token != null
    }

    suspend fun restore() {
        if (phase != Phase.Launching) return
        // Fire-and-forget the remote config so it never blocks the restore.
        scope.launch { loadRemoteConfig(force = true) }

        val token = SecureStore.get(TOKEN_KEY)
        if (token == null) {
            phase = Phase.SignedOut
            return
        }
        api.token = token

        // Show the last known profile immediately, then verify it with the server.
        Prefs.cachedUser?.let { cached ->
            runCatching { api.json.decodeFromString(User.serializer(), cached) }.getOrNull()?.let { cachedUser ->
                user = cachedUser
                // Phase becomes SignedIn from the cache alone. If /me then fails for a reason
                // other than unauthorized, the non-null user keeps it SignedIn.
                phase = Phase.SignedIn
            }
        }

        try {
            val raw = api.send("GET", "/me", emptyMap(), null)
            val me = try {
                api.json.decodeFromString(UserResponse.serializer(), raw)
            } catch (e: SerializationException) {
                // Mapping decode errors to InvalidResponse sends them to the generic catch below,
                // the same as a network failure.
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            saveUser(me.user)
            phase = Phase.SignedIn
            push.syncAfterLogin()
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch, so cancelling the caller never counts
            // as an offline failure.
            throw e
        } catch (e: ApiException.Unauthorized) {
            // Skip clearing when already signed out.
            if (phase != Phase.SignedOut) clearSession()
        } catch (e: Exception) {
            // Keep a cached profile when the server can't be reached.
            if (user == null) phase = Phase.SignedOut
        }
    }

    suspend fun loadRemoteConfig(force: Boolean = false) {
        // Example: loaded at 1_000_000 ms and called again at 1_500_000 ms, the difference is
        // 500_000, below 600_000, so it returns. At 1_700_000 ms it fetches.
        val now = System.currentTimeMillis()
        // Cached config stays fresh for 10 minutes.
        if (!force && remoteConfig != null && now - configLoadedAt < 600_000L) return
        try {
            val raw = api.send("GET", "/app/config", emptyMap(), null)
            val config = api.json.decodeFromString(RemoteConfig.serializer(), raw)
            remoteConfig = config
            configLoadedAt = now
            // The raw response is cached rather than re-encoded, so init decodes exactly what the
            // server sent.
            Prefs.cachedConfig = raw
            // Runs on every successful fetch. If the config has no android or firebase section,
            // null is passed.
            push.applyFirebase(config.android?.firebase)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // best-effort
        }
    }

    // MARK: - Update

    val availableUpdate: AppRelease?
        get() = remoteConfig?.android?.latest?.takeIf { it.isNewerThanInstalled }

    /**
     * Falls back to the built-in URL until a config with its own URL is loaded.
     */
    val downloadPageUrl: String
        get() = remoteConfig?.android?.downloadPageUrl ?: AppConfig.downloadPageUrl

    // MARK: - Auth

    suspend fun login(username: String, password: String) {
        val body = buildJsonObject {
            // Only the username is trimmed; the password is sent exactly as typed.
            put("username", username.trim())
            put("password", password)
        }
        val raw = api.send("POST", "/auth/login", emptyMap(), body)
        val response = try {
            api.json.decodeFromString(AuthResponse.serializer(), raw)
        } catch (e: SerializationException) {
            throw ApiException.InvalidResponse()
        } catch (e: IllegalArgumentException) {
            throw ApiException.InvalidResponse()
        }
        // Unlike restore, errors here propagate to the caller. Nothing is stored unless the
        // response decodes.
        SecureStore.set(TOKEN_KEY, response.token)
        api.token = response.token
        notice = null
        saveUser(response.user)
        phase = Phase.SignedIn
        push.syncAfterLogin()
    }

    suspend fun logout() {
        try {
            val body = buildJsonObject { put("installationId", Prefs.installationId) }
            val raw = api.send("POST", "/auth/logout", emptyMap(), body)
            try {
                api.json.decodeFromString(OkResponse.serializer(), raw)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Clear locally regardless.
        }
        // Runs whether the server call succeeded or failed. Cancellation alone propagates and
        // skips local clearing.
        clearSession()
    }

    suspend fun refreshUser() {
        // Failures are swallowed, so user and phase stay as they were.
        if (phase != Phase.SignedIn) return
        try {
            val raw = api.send("GET", "/me", emptyMap(), null)
            val response = try {
                api.json.decodeFromString(UserResponse.serializer(), raw)
            } catch (e: SerializationException) {
                throw ApiException.InvalidResponse()
            } catch (e: IllegalArgumentException) {
                throw ApiException.InvalidResponse()
            }
            saveUser(response.user)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // best-effort
        }
    }

    suspend fun acceptConsent() {
        // Sends an empty JSON object as the body. Errors propagate, unlike refreshUser.
        val raw = api.send("POST", "/me/consent", emptyMap(), JsonObject(emptyMap()))
        val response = try {
            api.json.decodeFromString(UserResponse.serializer(), raw)
        } catch (e: SerializationException) {
            throw ApiException.InvalidResponse()
        } catch (e: IllegalArgumentException) {
            throw ApiException.InvalidResponse()
        }
        saveUser(response.user)
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val body = buildJsonObject {
            put("currentPassword", current)
            put("newPassword", newPassword)
        }
        val raw = api.send("POST", "/me/password", emptyMap(), body)
        val response = try {
            api.json.decodeFromString(AuthResponse.serializer(), raw)
        } catch (e: SerializationException) {
            throw ApiException.InvalidResponse()
        } catch (e: IllegalArgumentException) {
            throw ApiException.InvalidResponse()
        }
        // The server issues a new token, which replaces the old one in both SecureStore and the
        // client.
        SecureStore.set(TOKEN_KEY, response.token)
        api.token = response.token
        saveUser(response.user)
    }

    suspend fun deleteAccount(password: String) {
        val body = buildJsonObject { put("password", password) }
        val raw = api.send("DELETE", "/me", emptyMap(), body)
        try {
            api.json.decodeFromString(OkResponse.serializer(), raw)
        } catch (e: SerializationException) {
            throw ApiException.InvalidResponse()
        } catch (e: IllegalArgumentException) {
            throw ApiException.InvalidResponse()
        }
        // Reached only after an OK response decodes; any failure leaves the session in place.
        clearSession()
    }

    // MARK: - Internals

    private fun saveUser(newUser: User) {
        user = newUser
        // If encoding fails, the cache is set to null, so a stale profile is never restored.
        Prefs.cachedUser = runCatching { api.json.encodeToString(User.serializer(), newUser) }.getOrNull()
    }

    private fun handleUnauthorized(message: String) {
        // Stops repeated unauthorized responses from clearing twice or overwriting notice.
        if (phase == Phase.SignedOut) return
        notice = message
        clearSession()
    }

    private fun clearSession() {
        SecureStore.remove(TOKEN_KEY)
        Prefs.cachedUser = null
        api.token = null
        user = null
        phase = Phase.SignedOut
        // Push is told last, after every local trace of the session is gone and phase reads
        // SignedOut.
        push.onSignedOut()
    }

    companion object {
        /**
         * The single key used by restore, loadTokenIfNeeded, login, changePassword and
         * clearSession.
         */
        private const val TOKEN_KEY = "session.token"
    }
}
