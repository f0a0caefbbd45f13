/*
 * Ensures the AppGraph exists at process start, before any activity or service runs.
 */
package com.belnelix.app

import android.app.Application
import com.belnelix.app.core.AppGraph

/** Instancie le [AppGraph] avant tout service ou activite. */
class PuccaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.ensure(this)
    }
}
