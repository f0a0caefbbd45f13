/*
 * Reloads the given history model using the app graph's API.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph

suspend fun reloadHistoryA(model: HistoryModel, graph: AppGraph) {
    model.reload(graph.api)
}
