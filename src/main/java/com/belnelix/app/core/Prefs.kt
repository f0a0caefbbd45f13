/*
 * Keeps app settings, cached session and config text, push notification state and an install id in
 * one private SharedPreferences file, exposed as typed properties on a singleton. init must run
 * before any property is read or written, because every accessor goes through the lateinit handle.
 * String properties treat null as removing the key. Writes use apply, so they are committed to
 * disk in the background.
 */
package com.belnelix.app.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * A typed wrapper around SharedPreferences.
 */
object Prefs {
    /**
     * Set only by init; any property access before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The guard makes repeated init calls no-ops that keep the first instance, and
        // applicationContext keeps the singleton from holding on to an Activity.
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences("pucca", Context.MODE_PRIVATE)
        }
    }

    private fun string(key: String): String? = prefs.getString(key, null)

    private fun setString(key: String, value: String?) {
        // Null deletes the key instead of storing a value, so the matching getter then returns
        // null again.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    var serverUrl: String?
        get() = string("server.url")
        set(value) = setString("server.url", value)

    var theme: String?
        get() = string("app.theme")
        set(value) = setString("app.theme", value)

    var cachedUser: String?
        get() = string("session.cachedUser")
        set(value) = setString("session.cachedUser", value)

    var cachedConfig: String?
        get() = string("app.cachedConfig")
        set(value) = setString("app.cachedConfig", value)

    // ── Push notifications ──

    /** Stored Firebase config. */
    var firebaseConfig: String?
        get() = string("push.firebase")
        set(value) = setString("push.firebase", value)

    /** Last stored FCM token. */
    var fcmToken: String?
        get() = string("push.fcmToken")
        set(value) = setString("push.fcmToken", value)

    /** User push preference, default on. */
    var pushEnabledByUser: Boolean
        get() = prefs.getBoolean("push.enabledByUser", true)
        set(value) = prefs.edit().putBoolean("push.enabledByUser", value).apply()

    /** Whether notification permission was already asked. */
    var notificationPermissionAsked: Boolean
        get() = prefs.getBoolean("push.asked", false)
        set(value) = prefs.edit().putBoolean("push.asked", value).apply()

    /** Whether the home push prompt was dismissed. */
    var pushPromptDismissed: Boolean
        get() = prefs.getBoolean("home.pushPromptDismissed", false)
        set(value) = prefs.edit().putBoolean("home.pushPromptDismissed", value).apply()

    /** Id of the last announcement notified about; -1 if none. */
    var lastNotifiedAnnouncementId: Int
        get() = prefs.getInt("push.lastAnnouncementId", -1)
        set(value) = prefs.edit().putInt("push.lastAnnouncementId", value).apply()

    /** Stable per-install identifier, generated on first use: 32 lowercase hex chars. */
    val installationId: String
        get() {
            val stored = string("app.installationId")
            if (stored != null) return stored
            // A random UUID string is 36 characters, and dropping its 4 hyphens leaves 32 hex
            // characters.
            val generated = UUID.randomUUID().toString().replace("-", "")
            // Storing the first generated id makes every later read return that same value.
            setString("app.installationId", generated)
            return generated
        }
}
