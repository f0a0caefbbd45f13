/*
 * Asks the session to reload remote configuration with force set.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph

suspend fun serverSettingsLoadRemoteConfig(graph: AppGraph) {
    graph.session.loadRemoteConfig(force = true)
}
