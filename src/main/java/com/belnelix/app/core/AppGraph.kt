/*
 * Lazily builds one process-wide container of stores and managers. ensure uses double-checked
 * locking and runs Prefs, SecureStore, notification channels and Firebase setup before
 * construction. current throws if ensure has not run.
 */
package com.belnelix.app.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-wide composition root. Created once. */
class AppGraph private constructor(context: Context) {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest of the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val api = ApiClient()
    /**
     * Construction order matters, because push needs api and session needs both.
     */
    val push = PushManager(context, api, scope)
    val session = SessionStore(api, push, scope)
    val theme = ThemeManager()
    val router = AppRouter()
    val home = HomeStore(api)

    companion object {
        @Volatile private var instance: AppGraph? = null
        fun ensure(context: Context): AppGraph {
            // Lock-free fast path, which relies on @Volatile to see a published instance.
            instance?.let { return it }
            return synchronized(this) {
                instance ?: run {
                    val app = context.applicationContext
                    // These initialisers run once, inside the lock, before any store is
                    // constructed.
                    Prefs.init(app)
                    SecureStore.init(app)
                    Notifications.createChannels(app)
                    // Bring Firebase up from its cached configuration.
                    FirebaseBootstrap.initFromCache(app)
                    AppGraph(app).also { instance = it }
                }
            }
        }

        val current: AppGraph
            get() = instance ?: error("AppGraph başlatılmadı")
    }
}
