/*
 * Keeps a serialized Firebase configuration in Prefs, sets up the default FirebaseApp from it, and
 * fetches the FCM token. apply stores a new config and initializes Firebase with it, while
 * initFromCache replays the stored config. token runs only when a config is stored and an app
 * exists. Initialization happens once per process: after any FirebaseApp exists, later configs are
 * still stored but never applied.
 */
package com.belnelix.app.core

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume

/** Initialise Firebase et fournit le token FCM. */
object FirebaseBootstrap {
    private val json = Json { ignoreUnknownKeys = true }

    /** (Ré)initialise Firebase à partir du dernier bloc de config mémorisé, s'il est lisible. */
    fun initFromCache(context: Context) {
        val raw = Prefs.firebaseConfig ?: return
        val cfg = runCatching { json.decodeFromString(FirebaseConfig.serializer(), raw) }
            .getOrNull() ?: return
        init(context, cfg)
    }

    /** Enregistre + applique la config. Retourne true si la config mémorisée a changé. */
    fun apply(context: Context, cfg: FirebaseConfig?): Boolean {
        val enc = cfg?.let { json.encodeToString(FirebaseConfig.serializer(), it) }
        // Change is detected by comparing encoded strings, so a null cfg against an unset
        // preference counts as unchanged and returns false.
        if (enc == Prefs.firebaseConfig) {
            // Inchangée : on s'assure tout de même qu'elle est appliquée (idempotent).
            cfg?.let { init(context, it) }
            return false
        }
        // A null cfg clears the stored config, which makes isReady false even if an app was
        // already initialized.
        Prefs.firebaseConfig = enc
        cfg?.let { init(context, it) }
        return true
    }

    private fun init(context: Context, cfg: FirebaseConfig) {
        try {
            if (FirebaseApp.getApps(context).isNotEmpty()) return
            val opts = FirebaseOptions.Builder()
                .setApiKey(cfg.apiKey)
                .setApplicationId(cfg.appId)
                .setProjectId(cfg.projectId)
                .setGcmSenderId(cfg.senderId)
                .apply { cfg.storageBucket?.let { setStorageBucket(it) } }
                .build()
            FirebaseApp.initializeApp(context.applicationContext, opts)
        } catch (_: Exception) {
        }
    }

    fun isReady(context: Context): Boolean =
        Prefs.firebaseConfig != null && runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)

    suspend fun token(context: Context): String? {
        if (!isReady(context)) return null
        return try {
            // Waits at most 10 000 ms; on timeout this yields null instead of throwing.
            withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine { cont ->
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e // laisse la coroutine s'annuler proprement
        } catch (e: Exception) {
            null
        }
    }
}
